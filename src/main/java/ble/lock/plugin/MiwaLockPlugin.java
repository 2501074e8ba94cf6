/*
 * Connects a Flutter app on Android to a BLE lock client and to a local key database. Dart calls
 * arrive on the methods channel, and onMethodCall passes each one to a private helper. Some
 * helpers drive Alv2Client (auth, receiving, stop), and the rest open a fresh Alv2KeyDbHelper per
 * call to add, list or delete keys. Later outcomes return on three event channels: adapter state,
 * location permission, and notify broadcasts turned into hex result codes. The client and channels
 * are built when the engine attaches, while the activity is held only between activity attach and
 * detach.
 */
package ble.lock.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.store.db.Alv2Key;
import app.store.db.Alv2KeyDbHelper;
import app.store.db.NgStatusStore;

import com.zallania.alv2core.ble.Alv2Client;
import com.zallania.alv2core.ble.ByteUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class MiwaLockPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
        PluginRegistry.RequestPermissionsResultListener {
    /**
     * Created in onAttachedToEngine with the application context, so it exists even while no
     * activity is attached.
     */
    private Alv2Client alv2Client;
    private MethodChannel channel;
    private EventChannel bluetoothRequestResultChannel;
    private EventChannel receiveResultChannel;
    private EventChannel locationPermissionResultChannel;
    /**
     * Set by attachActivity and cleared by releaseActivity; the database helpers, the settings
     * screen and the permission check all dereference it, so those calls need an attached
     * activity.
     */
    private Activity activity;

    /**
     * Each sink is null until the Dart side listens and is reset to null on cancel; every emitter
     * checks for null, so events sent with no listener are dropped rather than queued.
     */
    private EventChannel.EventSink receiveResultSink;
    private EventChannel.EventSink bluetoothRequestResultSink;
    private EventChannel.EventSink locationPermissionResultSink;

    /**
     * Registered in attachActivity for the notify action and unregistered in releaseActivity, so
     * broadcasts are only handled while an activity is attached.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchIntent(MiwaLockPlugin.this, intent);
        }
    };

    /**
     * Undoes attachActivity: the receiver was registered on this activity, so it is unregistered
     * before the reference is dropped, or the old activity would keep a live registration.
     */
    private final void releaseActivity() {
        Activity activity = this.activity;
        activity.unregisterReceiver(this.receiver);
        this.activity = null;
    }

    private final void openAppSettings() {
        // Opens the system app-details screen for this app, addressed by a "package:" URI built
        // from the activity's package name.
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        StringBuilder uri = new StringBuilder().append("package:");
        intent.setData(Uri.parse(uri.append(this.activity.getPackageName()).toString()));
        ContextCompat.startActivity(this.activity, intent, null);
    }

    /**
     * Returns false without touching the client when the adapter is off or missing or location
     * permission is absent; true only means the request was issued, and its outcome arrives later
     * as a broadcast.
     */
    private final boolean startAuth(long keyId) {
        if (!this.isBluetoothReady()) {
            return false;
        }
        this.alv2Client.startAuth(keyId, -70, -65, 10000);
        return true;
    }

    /**
     * Same readiness gate as startAuth; the room number and numeric arguments go to the client
     * unchanged.
     */
    private final boolean startReceiving(long roomNumber) {
        if (!this.isBluetoothReady()) {
            return false;
        }
        this.alv2Client.startReceiving(roomNumber, -70, 10000);
        return true;
    }

    private final void stopService() {
        this.alv2Client.stopService();
    }

    /**
     * These static forwarders let the receiver and the stream-handler inner classes reach private
     * members through an explicit plugin instance.
     */
    public static final void dispatchIntent(MiwaLockPlugin plugin, Intent intent) {
        plugin.onReceiveResult(intent);
    }

    public static final void setBluetoothRequestResultSink(MiwaLockPlugin plugin, EventChannel.EventSink sink) {
        plugin.bluetoothRequestResultSink = sink;
    }

    public static final void setLocationPermissionResultSink(MiwaLockPlugin plugin, EventChannel.EventSink sink) {
        plugin.locationPermissionResultSink = sink;
    }

    public static final void setReceiveResultSink(MiwaLockPlugin plugin, EventChannel.EventSink sink) {
        plugin.receiveResultSink = sink;
    }

    /**
     * Hex strings become byte arrays for the key. Check-in and check-out arrive as epoch
     * milliseconds and are stored as Dates holding exactly those instants. The long returned by
     * insert goes back to Dart as the method result.
     */
    private final long addKey(String basic, String ext1, String ext2, String name,
                              long room, long ci, long co) {
        byte[] _basic = ByteUtil.hexToByte(basic);
        byte[] _ext1 = ByteUtil.hexToByte(ext1);
        byte[] _ext2 = ByteUtil.hexToByte(ext2);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        SQLiteOpenHelper dataBase = new Alv2KeyDbHelper(this.activity);
        try {
            Alv2Key key = new Alv2Key(_basic, _ext1, _ext2);
            key.setKeyName(name);
            key.setRoom(room);
            calendar.setTimeInMillis(ci);
            key.setCheckIn(calendar.getTime());
            calendar.setTimeInMillis(co);
            key.setCheckOut(calendar.getTime());
            return key.insert(dataBase.getWritableDatabase());
        } finally {
            dataBase.close();
        }
    }

    private final boolean isBluetoothReady() {
        Boolean enabled = this.isBluetoothEnabled();
        // Short-circuits: the location check, and its event, happen only when the adapter is
        // enabled, so with Bluetooth off Dart receives only the adapter-state event.
        return enabled != null && enabled && this.hasLocationPermission();
    }

    // Reports the adapter state to Dart: 0 disabled, 1 enabled, 3 missing.
    private final Boolean isBluetoothEnabled() {
        // Every call emits exactly one adapter-state event as a side effect, even when the caller
        // only wants the boolean; a null result means no adapter and counts as not ready.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.d("MiwaLockPlugin", "Bluetooth adapter is missing");
            EventChannel.EventSink sink = this.bluetoothRequestResultSink;
            if (sink != null) {
                sink.success(3);
            }
            return null;
        }
        if (adapter.isEnabled()) {
            Log.d("MiwaLockPlugin", "Bluetooth adapter enabled");
            EventChannel.EventSink sink = this.bluetoothRequestResultSink;
            if (sink != null) {
                sink.success(1);
            }
            return Boolean.TRUE;
        }
        EventChannel.EventSink sink = this.bluetoothRequestResultSink;
        if (sink != null) {
            sink.success(0);
        }
        return Boolean.FALSE;
    }

    private final boolean hasLocationPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        PackageManager packageManager = this.activity.getPackageManager();
        // A value of 0 is PackageManager.PERMISSION_GRANTED.
        if (packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION", this.activity.getPackageName()) == 0) {
            return true;
        }
        // Denial is reported as 0, the same value onRequestPermissionsResult sends for a refusal;
        // this method only reports and never requests the permission.
        EventChannel.EventSink sink = this.locationPermissionResultSink;
        if (sink != null) {
            sink.success(0);
        }
        return false;
    }

    private final void clearKeys() {
        SQLiteOpenHelper dataBase = new Alv2KeyDbHelper(this.activity);
        try {
            Alv2Key.deleteAll(dataBase.getWritableDatabase());
        } finally {
            dataBase.close();
        }
    }

    private final void deleteCheckOutOverKeys() {
        SQLiteOpenHelper dataBase = new Alv2KeyDbHelper(this.activity);
        try {
            Alv2Key.deleteExpired(dataBase.getWritableDatabase());
        } finally {
            dataBase.close();
        }
    }

    /**
     * Returns false when no key has that ID, so Dart can tell a missing key from a deleted one;
     * lookup and delete share one writable database.
     */
    private final boolean deleteKey(long keyId) {
        SQLiteOpenHelper dataBase = new Alv2KeyDbHelper(this.activity);
        boolean deleted;
        try {
            SQLiteDatabase db = dataBase.getWritableDatabase();
            Alv2Key key = Alv2Key.findById(db, keyId);
            if (key == null) {
                Log.d("MiwaLockPlugin", "Cannot delete key with ID " + keyId);
                deleted = false;
            } else {
                key.delete(db);
                Log.d("MiwaLockPlugin", "Key with ID " + keyId + " has been deleted");
                deleted = true;
            }
        } finally {
            dataBase.close();
        }

        return deleted;
    }

    private final HashMap<String, Object> getNgInfo() {
        NgStatusStore info = NgStatusStore.getInstance(this.activity);
        // An error code of 0 means there is nothing to report, and Dart receives null instead of a
        // map.
        if (info.getError() == 0) {
            return null;
        }
        // "%2X" gives uppercase hex padded to width 2 with a space, so 0x1F becomes "1F" and 0x5
        // becomes " 5".
        String error = String.format(Locale.US, "%2X", info.getError());
        HashMap<String, Object> ngInfo = new HashMap<>();
        ngInfo.put("error", error);
        ngInfo.put("lockType", info.getRoomType());
        ngInfo.put("room", info.getRoom());
        ngInfo.put("sp", info.getSpNo());
        // Dates cross the channel as epoch milliseconds, matching the key maps from loadKeyData.
        ngInfo.put("dateMillis", info.getDate().getTime());
        ngInfo.put("battery", info.getBattery());
        return ngInfo;
    }

    private final void sendResultCode(int resultCode) {
        // Zero-padded uppercase hex with a prefix, so 10 becomes "0x0A"; a missing result extra of
        // -1 becomes "0xFFFFFFFF" because %X prints the int's two's-complement bits.
        String resultCodeString = String.format(Locale.US, "0x%02X", resultCode);
        EventChannel.EventSink sink = this.receiveResultSink;
        if (sink != null) {
            sink.success(resultCodeString);
        }

        Log.d("MiwaLockPlugin", "Result code: " + resultCodeString);
    }

    private final void onReceiveResult(Intent intent) {
        // Both extras default to -1 when absent, and such intents fall through to the default
        // case.
        int type = intent.getIntExtra("ext_notify_type", -1);
        String msg = String.format(Locale.US, "Result Type = %d", type);
        Log.d("MiwaLockPlugin", msg);
        int result = intent.getIntExtra("ext_result", -1);
        msg = String.format(Locale.US, "Result Code = %02x", result);
        Log.d("MiwaLockPlugin", msg);
        // Only notify types 100 and 101 reach sendResultCode; any other type returns early and
        // sends nothing to Dart.
        switch (type) {
            case 100:
                break;
            case 101:
                // For type 101 with result 0 the key ID is only logged; Dart still gets just the
                // result code.
                if (result == 0) {
                    long keyId = intent.getLongExtra("ext_key_id", 0L);
                    Log.d("MiwaLockPlugin", "Received key with id = " + keyId);
                }
                break;
            default:
                return;
        }

        this.sendResultCode(result);
    }

    private final void setupBluetoothRequestResultChannel(FlutterPlugin.FlutterPluginBinding binding) {
        this.bluetoothRequestResultChannel = new EventChannel(binding.getBinaryMessenger(), "miwa_lock_plugin/bt_request_result");
        // On listen the handler stores the sink, and on cancel it clears it, so emitters always
        // see the current listener or null.
        this.bluetoothRequestResultChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                MiwaLockPlugin.setBluetoothRequestResultSink(MiwaLockPlugin.this, sink);
            }

            @Override
            public void onCancel(Object arguments) {
                MiwaLockPlugin.setBluetoothRequestResultSink(MiwaLockPlugin.this, null);
            }
        });
    }

    private final void setupLocationPermissionResultChannel(FlutterPlugin.FlutterPluginBinding binding) {
        this.locationPermissionResultChannel = new EventChannel(binding.getBinaryMessenger(), "miwa_lock_plugin/location_permission_result");
        this.locationPermissionResultChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                MiwaLockPlugin.setLocationPermissionResultSink(MiwaLockPlugin.this, sink);
            }

            @Override
            public void onCancel(Object arguments) {
                MiwaLockPlugin.setLocationPermissionResultSink(MiwaLockPlugin.this, null);
            }
        });
    }

    private final void setupReceiveResultChannel(FlutterPlugin.FlutterPluginBinding binding) {
        this.receiveResultChannel = new EventChannel(binding.getBinaryMessenger(), "miwa_lock_plugin/receive_result");
        this.receiveResultChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                MiwaLockPlugin.setReceiveResultSink(MiwaLockPlugin.this, sink);
            }

            @Override
            public void onCancel(Object arguments) {
                MiwaLockPlugin.setReceiveResultSink(MiwaLockPlugin.this, null);
            }
        });
    }

    /**
     * Each stored key becomes a map with string keys and codec-friendly values, dates as epoch
     * milliseconds. The whole list is built before the helper is closed in finally.
     */
    private final List<HashMap<String, Object>> loadKeyData() {
        SQLiteOpenHelper dataBase = new Alv2KeyDbHelper(this.activity);

        ArrayList<HashMap<String, Object>> keys;
        try {
            Iterable<Alv2Key> storedKeys = Alv2Key.loadAll(dataBase.getReadableDatabase());
            keys = new ArrayList<>();
            for (Alv2Key key : storedKeys) {
                HashMap<String, Object> keyData = new HashMap<>();
                keyData.put("id", key.getRowId());
                keyData.put("keyName", key.getKeyName());
                keyData.put("checkInMillis", key.getCheckIn().getTime());
                keyData.put("checkOutMillis", key.getCheckOut().getTime());
                keyData.put("staffCode", key.getSerial());
                keyData.put("staffLevel", key.getSerialSuffix());
                keyData.put("room", key.getRoomId());
                keyData.put("room2", key.getRooms());
                keyData.put("pos", key.getPos());
                keys.add(keyData);
            }
        } finally {
            dataBase.close();
        }

        return keys;
    }

    private final void attachActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action; the receiver is tied
        // to this activity until releaseActivity.
        ContextCompat.registerReceiver(this.activity, this.receiver,
                new IntentFilter("com.zallania.miwasppservice.action_notify"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Lets onRequestPermissionsResult see the outcome of permission dialogs raised from this
        // activity.
        binding.addRequestPermissionsResultListener(this);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        attachActivity(binding);
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The application context keeps the client independent of activity recreation.
        this.alv2Client = new Alv2Client(flutterPluginBinding.getApplicationContext(),
                "ALV2_KEY_PLACEHOLDER");
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "miwa_lock_plugin/methods");
        this.channel.setMethodCallHandler(this);
        this.setupBluetoothRequestResultChannel(flutterPluginBinding);
        this.setupLocationPermissionResultChannel(flutterPluginBinding);
        this.setupReceiveResultChannel(flutterPluginBinding);
    }

    @Override
    public void onDetachedFromActivity() {
        this.releaseActivity();
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission and grant entries are inspected; returning true marks the
        // result as handled by this plugin.
        if (permissions.length > 0 && grantResults.length > 0
                && "android.permission.ACCESS_COARSE_LOCATION".equals(permissions[0])) {
            // PERMISSION_GRANTED (0) is sent to Dart as 1, and any other result as 0.
            int granted = grantResults[0] == 0 ? 1 : 0;
            EventChannel.EventSink sink = this.locationPermissionResultSink;
            if (sink != null) {
                sink.success(granted);
            }

            return true;
        }

        return false;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // On a configuration change the receiver is released here and registered again on the new
        // activity in onReattachedToActivityForConfigChanges.
        this.releaseActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.attachActivity(binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        this.channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch replies exactly once, either with success, with an error with code "-1" for
        // missing arguments, or with notImplemented.
        String method = call.method;
        if (method == null) {
            result.notImplemented();
        } else {
            boolean success;
            Object value;
            switch (method) {
                case "addKey": {
                    String basic = call.argument("basic");
                    String ext1 = call.argument("ext1");
                    String ext2 = call.argument("ext2");
                    String name = call.argument("name");
                    // The room arrives as an Integer and is widened to long, while the two
                    // timestamps are read as Long.
                    Integer room = call.argument("room");
                    Long checkIn = call.argument("checkInMillis");
                    Long checkOut = call.argument("checkOutMillis");
                    if (basic == null || ext1 == null || ext2 == null || name == null || room == null || checkIn == null || checkOut == null) {
                        result.error("-1", "Wrong input", null);
                        break;
                    }

                    value = this.addKey(basic, ext1, ext2, name, (long) room, checkIn, checkOut);
                    result.success(value);
                    break;
                }
                case "stopService":
                    this.stopService();
                    result.success(null);
                    break;
                case "startReceiving": {
                    Integer room = call.argument("room");
                    if (room == null) {
                        result.error("-1", "Room number is missing", null);
                        break;
                    }

                    // A false reply means Bluetooth or permission was not ready; the adapter and
                    // permission event channels carry the detail.
                    success = this.startReceiving((long) room);
                    value = success;
                    result.success(value);
                    break;
                }
                case "getNgInfo":
                    // Null when the stored NG status has no error.
                    value = this.getNgInfo();
                    result.success(value);
                    break;
                case "startAuth": {
                    Integer keyId = call.argument("keyId");
                    if (keyId == null) {
                        result.error("-1", "Key ID is missing", null);
                        break;
                    }

                    success = this.startAuth((long) keyId);
                    value = success;
                    result.success(value);
                    break;
                }
                case "deleteKey": {
                    Integer keyId = call.argument("keyId");
                    if (keyId == null) {
                        result.error("-1", "Key ID is missing", null);
                        break;
                    }

                    // Replies false when the ID was not found rather than raising an error.
                    success = this.deleteKey((long) keyId);
                    value = success;
                    result.success(value);
                    break;
                }
                case "deleteCheckOutOverKeys":
                    this.deleteCheckOutOverKeys();
                    result.success(null);
                    break;
                case "loadKeyData":
                    value = this.loadKeyData();
                    result.success(value);
                    break;
                case "deleteAllKeys":
                    this.clearKeys();
                    result.success(null);
                    break;
                case "showAppSetting":
                    this.openAppSettings();
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        }
    }
}
