import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.IMessenger;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.view.WindowInsets;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ble.core.ShadowGattServer;
import hce.exchange.emulation.host.apdu.HceHostService;
import hce.exchange.emulation.host.apdu.OtherHceService;
import hce.exchange.service.ShadowAidRegistry;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import lock.app.MainActivity;

/**
 * Runs the app under Robolectric, the Android host, and plays the Dart app from the calls file
 * named by -Dcalls, printing each reply, error and event:
 * mvn -q test -Dtest=AppStart -Dcalls=examples/keyboard.calls
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGattServer.class, ShadowAidRegistry.class})
public class AppStart {

    // Built in run once NFC is set up; the ime and permission lines act on its activity.
    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    // Counts up across every started service, so each start gets a new start id.
    private int startId;
    // Bound on the first apdu line and kept for the rest of the run, together with nfcService.
    private Messenger hostApdu;
    private Messenger nfcService;
    // Filled by the reply messenger. An answer that comes after apdu stops waiting stays here and
    // is printed for the next command.
    private final BlockingQueue<byte[]> apduAnswers = new LinkedBlockingQueue<>();
    // One remote device for the whole run, so every ble line acts as the same reader.
    private BluetoothDevice reader;
    // Shared by writes and reads and never reset, so each GATT request in a run has its own id.
    private int requestId;

    @Test
    public void run() throws Exception {
        // Done before the activity is built, so a bind the app makes while setting up already
        // finds the HCE service binder.
        nfcDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // Prints what the host sends to Dart: method calls with their arguments, and anything else
        // as an event.
        dart.setListener((channel, message) -> System.out.println(message instanceof MethodCall
                ? "invoke " + channel + " " + ((MethodCall) message).method + " " + ((MethodCall) message).arguments
                : "event " + channel + ": " + message));
        // Without -Dcalls, Paths.get gets null and the run stops with a NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Split into at most four words, so the last one keeps its spaces: "call ch m {"a":
            // 1}" gives call, ch, m and {"a": 1}.
            play(line.split("\\s+", 4));
            // Runs what the line posted to the main thread, then starts what it asked for, all
            // before the next line is read.
            shadowOf(Looper.getMainLooper()).idle();
            startRequested();
        }
        controller.pause().stop().destroy();
    }

    private void play(String[] words) throws Exception {
        switch (words[0]) {
            case "listen":
            case "cancel":
                // The word itself is the method name, sent on channel words[1] without arguments.
                dart.invoke(words[1], words[0], null, reply -> System.out.println("reply " + words[1] + ": " + reply));
                break;
            case "call":
                // The fourth word may be any JSON value, not only an object. Without it, the call
                // has no arguments.
                Object arguments = words.length > 3 ? fromJson(new JSONTokener(words[3]).nextValue()) : null;
                dart.invoke(words[1], words[2], arguments,
                        reply -> System.out.println("reply " + words[2] + ": " + reply));
                break;
            case "ime":
                View content = controller.get().findViewById(android.R.id.content);
                // Any word but "show" hides the keyboard.
                content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                        .setVisible(WindowInsets.Type.ime(), "show".equals(words[1])).build());
                break;
            case "permission":
                // Any word but "granted" denies.
                permission(words[1], "granted".equals(words[2]));
                break;
            case "bluetooth":
                // Any word but "on" turns Bluetooth off.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled("on".equals(words[1]));
                break;
            case "wait":
                // Real time passes for the app's worker threads while the main looper runs what they post.
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                break;
            case "olddb":
                // The card fields arrive as one word and are split again: the card id first, then
                // name=value parameters.
                oldDatabase(words[1], hex(words[2]), words.length > 3 ? words[3].split("\\s+") : new String[0]);
                break;
            case "apdu":
                apdu(hex(words[1]));
                break;
            case "ble":
                // connect and disconnect take no value, so it may be absent.
                ble(words[1], words.length > 2 ? hex(words[2]) : null);
                break;
            default:
                // An unknown line is printed and skipped, and the run goes on.
                System.out.println("unknown line: " + String.join(" ", words));
        }
    }

    /**
     * A phone with NFC on and host card emulation: binding HceHostService gives its binder, as
     * Android would create the service for the bind.
     */
    private void nfcDevice() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(true);
        // The binder comes from a service built here with a blank intent; the app's bind to
        // HceHostService gets that binder.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, HceHostService.class),
                Robolectric.buildService(HceHostService.class).create().get().onBind(new Intent()));
    }

    /**
     * The app installed over an older SDK version that had registered the device: the old version's
     * database (the tables LegacyDatabase reads) with its registration flag, wallet instance id and
     * device id, for the SDK to take over at its start; with a card id, also one deployed card.
     */
    private static void oldDatabase(String walletInstanceId, byte[] deviceId, String[] card) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("helix.db"), null);
        // Plain CREATE TABLE, so a second olddb line in one run throws because the tables exist by
        // then.
        db.execSQL("CREATE TABLE TABLE_CONFIG (name TEXT PRIMARY KEY, value)");
        db.execSQL("CREATE TABLE TABLE_BLE (name TEXT PRIMARY KEY, value)");
        db.execSQL("CREATE TABLE TABLE_CARDS (data BLOB)");
        // The flag is the text "true".
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"registered", "true"});
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"walletInstanceId", walletInstanceId});
        // deviceId goes in as bytes, so it is stored as a BLOB while the other values are text.
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"deviceId", deviceId});
        if (card.length > 0) {
            // A card given with only an id still writes a card, one with no custom parameters.
            db.execSQL("INSERT INTO TABLE_CARDS (data) VALUES (?)", new Object[] {oldCard(card[0], Arrays.copyOfRange(card, 1, card.length))});
        }
        db.close();
    }

    /**
     * An older SDK version's deployed card, serialized as RawCertEntry.fromBytes reads it: its id
     * ("customer app id#organization id#file number"), metadata version 1, qualifier 0, and its
     * metadata in WalletMetadata's first format, with no fields but the custom parameters given
     * as name=value (string values).
     */
    private static byte[] oldCard(String id, String[] parameters) throws Exception {
        ByteArrayOutputStream metadata = new ByteArrayOutputStream();
        DataOutputStream meta = new DataOutputStream(metadata);
        for (int i = 0; i < 12; i++) {
            meta.writeInt(0); // name ... modifier timestamp: none
        }
        meta.writeInt(0); // no images
        meta.writeInt(parameters.length);
        for (String parameter : parameters) {
            // A parameter without "=" has no pair[1] and throws ArrayIndexOutOfBoundsException.
            String[] pair = parameter.split("=", 2);
            // A 1 before each text, as the entry's present texts are written below.
            meta.writeInt(1);
            // writeUTF writes a 2-byte length, then modified UTF-8. A text over 65535 encoded
            // bytes throws UTFDataFormatException.
            meta.writeUTF(pair[0]);
            meta.writeInt(0); // a string value
            meta.writeInt(1);
            meta.writeUTF(pair[1]);
        }
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entry);
        // id, parent id, metadata version, status, technology, SE type: each a flag, then the text
        for (String text : new String[] {id, null, "1", "deployed", null, null}) {
            out.writeInt(text == null ? 0 : 1);
            if (text != null) {
                out.writeUTF(text);
            }
        }
        // Qualifier 0, then the metadata after its byte count.
        out.writeInt(0);
        out.writeInt(metadata.size());
        out.write(metadata.toByteArray());
        return entry.toByteArray();
    }

    /**
     * A reader's APDU as Android's NFC service hands it to the app's HostApduService (bound on the
     * first one): a command message whose answer comes back on the reply messenger, now or later.
     */
    private void apdu(byte[] command) throws Exception {
        if (hostApdu == null) {
            // Bound with the HostApduService action, as the system binds such a service.
            hostApdu = new Messenger(Robolectric.buildService(OtherHceService.class).create().get()
                    .onBind(new Intent(HostApduService.SERVICE_INTERFACE)));
            // Receives the service's answers; each carries the response APDU under "data".
            nfcService = new Messenger(new IMessenger.Stub() {
                @Override
                public void send(Message reply) {
                    apduAnswers.add(reply.getData().getByteArray("data"));
                }
            });
        }
        Message message = Message.obtain(null, 0); // HostApduService.MSG_COMMAND_APDU
        Bundle data = new Bundle();
        data.putByteArray("data", command);
        message.setData(data);
        // The service sends its answer to this messenger.
        message.replyTo = nfcService;
        hostApdu.send(message);
        byte[] answer = null;
        // Waits up to 2 s, running the main looper every 10 ms, because the answer may be posted
        // to the main thread or come later.
        for (long end = System.currentTimeMillis() + 2000; answer == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            answer = apduAnswers.poll(10, TimeUnit.MILLISECONDS);
        }
        // Prints "none" after 2 s without an answer.
        System.out.println("apdu response " + (answer == null ? "none" : hex(answer)));
    }

    /**
     * A BLE reader on the app's GATT server, as the server callback gets it: connect (to the service
     * the app advertises), disconnect,
     * or a write of the request characteristic followed by a read of the read characteristic
     * (offset by offset, 22 bytes each, as a long read goes), printing what the reader reads back.
     */
    private void ble(String action, byte[] value) {
        // The most recently opened GATT server. Before the app opens one, ble lines only print a
        // note.
        ShadowGattServer server = ShadowGattServer.last();
        if (server == null) {
            System.out.println("ble: no GATT service is open");
            return;
        }
        BluetoothGattServerCallback callback = server.getGattServerCallback();
        if (reader == null) {
            reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        }
        switch (action) {
            case "connect":
            case "disconnect":
                if ("connect".equals(action)) {
                    // Prints what is advertised next to the services the server has, so a mismatch
                    // shows.
                    AdvertiseData advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                            .getLastAdvertisingData();
                    List<UUID> services = new ArrayList<>();
                    for (BluetoothGattService service : server.services()) {
                        services.add(service.getUuid());
                    }
                    System.out.println("ble advertised " + (advertised == null ? "nothing" : advertised.getServiceUuids())
                            + ", GATT services " + services);
                }
                callback.onConnectionStateChange(reader, BluetoothGatt.GATT_SUCCESS,
                        "connect".equals(action) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
                break;
            case "write":
                // A write that wants a response, is not prepared and starts at offset 0, to the
                // first characteristic that allows writing.
                callback.onCharacteristicWriteRequest(reader, ++requestId,
                        characteristic(server, BluetoothGattCharacteristic.PROPERTY_WRITE), false, true, 0, value);
                System.out.println("ble write status " + server.getLastStatus()
                        + (server.isConnectionCancelled(reader) ? ", connection cancelled" : ""));
                // Lets the work the write posted run before the read starts.
                shadowOf(Looper.getMainLooper()).idle();
                StringBuilder read = new StringBuilder();
                // Reads 22 bytes at a time. A 50-byte value takes reads at 0, 22 and 44, and the
                // last one gives 6 bytes.
                for (int offset = 0; ; offset += 22) {
                    // Cleared before each read, so get(0) is this read's response.
                    server.clearResponses();
                    callback.onCharacteristicReadRequest(reader, ++requestId, offset,
                            characteristic(server, BluetoothGattCharacteristic.PROPERTY_READ));
                    byte[] chunk = server.getResponses().isEmpty() ? null : server.getResponses().get(0);
                    if (chunk != null) {
                        read.append(hex(chunk));
                    }
                    // Stops on a failure status, no response or a short chunk. A value of exactly
                    // 44 bytes needs a third read, which ends the loop only if its chunk is
                    // shorter than 22.
                    if (server.getLastStatus() != BluetoothGatt.GATT_SUCCESS || chunk == null || chunk.length < 22) {
                        break;
                    }
                }
                System.out.println("ble read status " + server.getLastStatus() + ": " + read);
                break;
            default:
                System.out.println("unknown ble action: " + action);
        }
    }

    // The first characteristic, across all services in order, whose properties have the given bit;
    // null if none has it.
    private static BluetoothGattCharacteristic characteristic(ShadowGattServer server, int property) {
        for (BluetoothGattService service : server.services()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & property) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    private static byte[] hex(String text) {
        // Two digits per byte, and an odd last digit is dropped: "ABC" gives the single byte 0xAB.
        // A non-hex digit throws NumberFormatException.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // A negative byte still gives two digits: (byte) -1 prints FF.
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }

    /** The user's answer to a permission request: the system records it, then the activity gets the result. */
    private void permission(String name, boolean granted) {
        MainActivity activity = controller.get();
        // Robolectric's package manager grants whatever the app's own manifest requests, so a denied
        // permission comes off the requested list and a granted one goes back on.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Copied because Arrays.asList gives a fixed-size list that can neither shrink nor grow.
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        // Removed first, so a granted permission is listed once, not twice.
        requested.remove(name);
        if (granted) {
            requested.add(name);
        }
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[requested.size()];
        // Every permission still listed counts as granted, including ones granted before.
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        // Reports only this one permission, always with request code 1.
        activity.onRequestPermissionsResult(1, new String[] {name},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    /** As Android would: starts each service and activity the app asked for, printing what a start throws. */
    private void startRequested() {
        Application application = RuntimeEnvironment.getApplication();
        // Activities are only printed, not started.
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("start activity " + intent.getAction() + " " + intent.getData());
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            System.out.println("start service " + name + " " + intent.getAction() + " " + extras(intent));
            try {
                // A failing start is printed, and the loop goes on to the next service.
                Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().startCommand(0, ++startId);
            } catch (Throwable e) {
                System.out.println("service start threw " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
            }
        }
    }

    private static Map<String, Object> extras(Intent intent) {
        // Sorted by key, so the printed extras keep one order from run to run.
        Map<String, Object> extras = new TreeMap<>();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                extras.put(key, bundle.get(key));
            }
        }
        return extras;
    }

    /** As Flutter's codec gives them: an array as a List, an object as a Map, small integers as Integer. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        } else if (value instanceof JSONObject) {
            // A HashMap, so the key order of the JSON object is not kept.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        } else if (value instanceof Long && (Long) value == ((Long) value).intValue()) {
            return ((Long) value).intValue();
        }
        // JSON null becomes Java null.
        return value == JSONObject.NULL ? null : value;
    }
}
