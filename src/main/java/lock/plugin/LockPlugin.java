package lock.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import telmerex.sdk.api.model.i_2;
import telmerex.sdk.api.model.k_2;
import telmerex.sdk.api.model.m_2;
import telmerex.sdk.api.model.o_2;
import telmerex.sdk.api.model.p_2;

import i.a.d.a.c_2;
import i.a.d.a.j_2;
import i.a.d.a.l_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter plugin bridging a Dart method channel to the lock SDK; SDK callbacks arrive through the
 * listener interfaces and are forwarded to Dart as named events on the same channel.
 */
public class LockPlugin
        implements
            io.flutter.embedding.engine.h.a_2,
            io.flutter.embedding.engine.h.c.a_2,
            l_2.e_2,
            j_2.c_2,
            d.h.a.a.d.d.e_2,
            d.h.a.a.d.d.d_2,
            d.h.a.a.d.d.h_2,
            d.h.a.a.d.d.f_2,
            d.h.a.a.d.d.b_2
   {

    // FIELDS
    private j_2 channel;
    /**
     * Event channel whose sink receives Bluetooth status codes: 1 enabled, 0 disabled, 3 no
     * adapter.
     */
    private c_2 requestResultChannel;
    /**
     * Event channel whose sink receives location permission results: 1 granted, 0 denied or
     * missing.
     */
    private i.a.d.a.c_2 locationPermissionChannel;
    private Context context;

    /**
     * Null until "sdkInitialize" runs initSdk; calls that dereference it before then throw
     * NullPointerException.
     */
    protected d.h.a.a.d.a_2 sdk;

    /**
     * Bound to the main looper so sendEvent can post channel messages from whatever thread the SDK
     * calls back on.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    SdkConfig config;

    /**
     * Stored by "register" and passed to the SDK once the registration-start callback arrives.
     */
    String registrationToken;

    /**
     * Null when attached through the embedding path until an activity binding arrives, and reset
     * to null on detach.
     */
    private Activity activity;

    /**
     * Set only while Dart listens on the request result stream; checkBluetooth dereferences it
     * without a null check.
     */
    private c_2.b_2 requestResultSink = null;
    private c_2.b_2 locationPermissionSink = null;

    // CHECK IF BLUETOOTH IS ENABLE OR NOT
    private Boolean checkBluetooth() {
        // Three-way result: null when the device has no adapter, true when enabled, false when
        // disabled, each also pushed to the sink.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.d("DormakabaLock plugin:", "Bluetooth adapter is missing");
            requestResultSink.b(3);
            return  null;
        } else if (bluetoothAdapter.isEnabled()) {
            Log.d("DormakabaLock plugin:", "Bluetooth adapter enabled");
            requestResultSink.b(1);
            return  true;
        } else {
                requestResultSink.b(0);
            return  false;
        }

    }

    /**
     * Returns true below API 23, where install-time permissions need no runtime check; a denial is
     * also reported to the location sink.
     */
    private boolean checkLocationPermission() {
            // Requires a non-null activity; a null activity throws inside the try and the method
            // returns false.
            if (Build.VERSION.SDK_INT < 23) {
                return true;
            }
            try {
                // Zero is PackageManager.PERMISSION_GRANTED.
                if (
                        this.activity.getPackageManager().checkPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                this.activity.getPackageName()
                        ) == 0
                ) {
                    return true;
                }
                else {
                    locationPermissionSink.b(0);
                    return false;
                }
            } catch (Exception e) {
                Log.v("DormakabaLock plugin:", e.getLocalizedMessage());
                return false;
            }
    }

    // INFRASTRUCTURE
    public static String toHexString(byte[] bytes) {
        // Null input yields an empty string instead of throwing.
        if (bytes == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte theByte : bytes) {
            // Two uppercase hex digits per byte, so {0x0A, 0xFF} becomes "0AFF".
            stringBuilder.append(String.format("%02X", theByte));
        }
        return stringBuilder.toString();
    }

    private void setupRequestResultChannel(i.a.d.a.b_2 messenger) {
        this.requestResultChannel =
                new c_2(messenger, "plugins.simform.io/bt_request_result");
        c_2.d_2 requestResultHandler =
                new c_2.d_2() {
                    // Stream listen: capture the sink so status codes can be pushed to Dart.
                    public void a(Object arguments, c_2.b_2 events) {
                        requestResultSink = events;
                    }

                    // Stream cancel: drop the sink; later pushes would then dereference null.
                    public void b(Object arguments) {
                        requestResultSink = null;
                    }
                };
        requestResultChannel.d(requestResultHandler);
    }


    private void setupLocationPermissionChannel(i.a.d.a.b_2 messenger) {
        locationPermissionChannel = new c_2(messenger, "plugins.simform.io/location_permission_result");
        c_2.d_2 locationPermissionHandler = new c_2.d_2() {
            public void a(Object arguments, c_2.b_2 events) {
                locationPermissionSink = events;
            }

            public void b(Object arguments) {
                locationPermissionSink = null;
            }
        };
        locationPermissionChannel.d(locationPermissionHandler);
    }

    /**
     * Registration entry for the older embedding, which supplies an activity directly.
     */
    public static void registerWith(l_2.d_2 registrar) {
            System.out.print("registerWith");
        new LockPlugin().attachToEngine(registrar.i(), registrar.a(), registrar.c());
    }

    /**
     * Both the embedding and legacy paths use this; the embedding path passes a null activity, set
     * later by the activity binding.
     */
    private void attachToEngine(i.a.d.a.b_2 messenger, Context context, Activity activity) {
            System.out.print("Setup method called");
        this.channel = new j_2(messenger, "plugins.simform.io/dormakaba_lock");
        this.context = context;
        this.activity = activity;
        channel.e(this);
        setupRequestResultChannel(messenger);
        setupLocationPermissionChannel(messenger);


    }

    private  void openAppSettings(){
        Log.v("DormakabaLock plugin:","android.settings.APPLICATION_DETAILS_SETTINGS");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Required because the start goes through the context, which may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opens this app's own details screen; needs a non-null activity for the package name.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    private void tearDownChannel() {
        channel.e(null);
        channel = null;
    }

    /**
     * Index is 1-based, matching the "Index: n" numbering in getAllFiles; 0 or a negative index
     * throws IndexOutOfBoundsException, which the catch does not handle.
     */
    public void activateFileAtIndex(int i){
        try {
                List<i_2> deployedFiles = sdk.O(m_2.DEPLOYED);
                // An index above the deployed count is only logged; no event is sent to Dart.
                if(i <=  deployedFiles.size()){
                    i_2 fileInfo = deployedFiles.get(i-1);
                    System.out.print("file Id " + toHexString(fileInfo.g()));
                    try {
                        // The first call runs before activation, and either SDK failure produces a
                        // failed "sdkActivatedEvent".
                        sdk.H(fileInfo);
                        sdk.G(fileInfo, d.h.a.a.d.e.j_2.LC_PROJECT_DEFAULT, true);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("isSuccess", true);
                        map.put("message", "");
                        sendEvent(EVENT_SDK_ACTIVATED, map);

                    } catch (d.h.a.a.d.c.a_2 e2) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("isSuccess", false);
                        map.put("message", "Error while activating file:"  + e2.getLocalizedMessage());
                        sendEvent(EVENT_SDK_ACTIVATED, map);
                    }
                }else {
                    System.out.print("File referenced by index does not exist");
                }
        } catch (d.h.a.a.d.c.a_2 e) {
            System.out.print(e.getLocalizedMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", "Error while activating file:"  + e.getLocalizedMessage());
            sendEvent(EVENT_SDK_ACTIVATED, map);
            System.out.print(e.getLocalizedMessage());
        }
    }

    /**
     * Posts to the main thread because platform channel messages must be sent from the platform
     * thread.
     */
    void sendEvent(String name, HashMap<String, Object> data) {
        Runnable r =
                new Runnable() {
                    @Override
                    public void run() {
                        channel.c(name, data);
                    }
                };
        handler.post(r);
    }

    /** Returns true if Bluetooth is enabled and the location permission is granted. */
    boolean canUseService() {
        // Bluetooth is checked first; the location check, and its sink push, happen only when
        // Bluetooth is enabled.
        Boolean bt = checkBluetooth();
        if(bt != null) {
            if (bt) { return checkLocationPermission();
            }
        }
        return false;
    }

    public  void deactivateAllFiles(){
        System.out.print("Deactivate all files");
        try {
                // One deactivation event is sent per deployed file, reporting success even when
                // that file's deactivation threw; an empty list sends none.
                List<i_2> deployedFiles = sdk.O(m_2.DEPLOYED);
                for (i_2 info : deployedFiles) {
                    try {
                        sdk.D(info);
                    } catch (d.h.a.a.d.c.a_2 e2) {
                        System.out.print(e2.getLocalizedMessage());
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("isSuccess", true);
                    map.put("message", "");
                    sendEvent("sdkDeactivatedEvent", map);
                }
        } catch (d.h.a.a.d.c.a_2 e) {
            System.out.print(e.getLocalizedMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", "Error while activating file:"  + e.getLocalizedMessage());
            sendEvent("sdkDeactivatedEvent", map);
            System.out.print(e.getLocalizedMessage());
        }
    }


    public void getAllFiles() {
        System.out.print("Get all files from SDK");
        try{
            List<i_2> files = sdk.O(m_2.DEPLOYED);
            List<Map<String, Object>> validFiles = new ArrayList<>();
            // 1-based to match the index expected by activateFileAtIndex.
            int i = 1;
            for (i_2 info : files) {
                StringBuilder sb = new StringBuilder();
                sb.append("Index: " + i++);
                sb.append("\nState: ");
                sb.append(info.e().toString());
                HashMap<String, Object> map = new HashMap<>();
                map.put("State", info.e().toString());

                // Only files with a non-empty id and at least one attribute are returned to Dart;
                // their numbering still counts the skipped files.
                if (info.g().length > 0) {
                    sb.append("\nFile Id: ");
                    sb.append(toHexString(info.g()));
                    map.put("FileId", toHexString(info.g()));

                    Map<String, k_2> attributes = info.d();
                    if (!attributes.isEmpty()) {
                        for (String key : attributes.keySet()) {
                            sb.append("\n");
                            sb.append(key);
                            sb.append(": ");
                            sb.append(attributes.get(key).c());
                            // Attribute names become top-level keys beside "State" and "FileId",
                            // so an attribute named like either would overwrite it.
                            map.put(key, attributes.get(key).c());
                        }
                        validFiles.add(map);
                        System.out.print(sb);
                    }
                }}
                System.out.print("validFiles.count:" +validFiles.size());

                HashMap<String, Object> map = new HashMap<>();
                // Both branches report success; only the message and file list differ.
                if (validFiles.size() > 0)
                {
                    map.put("isSuccess", true);
                    map.put("message", "All files have been fetched");
                    map.put("files", validFiles);
                }else{
                    map.put("isSuccess", true);
                    map.put("message", "No file found");
                    map.put("files", Collections.emptyList());
                }

            sendEvent("getAllFileDone", map);

        } catch (d.h.a.a.d.c.a_2 e) {
            System.out.print("Error getting files from sdk: " + e.getLocalizedMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", "Error getting files from sdk:"  + e.getLocalizedMessage());
            map.put("files", Collections.emptyList());
            sendEvent("getAllFileDone", map);
        }
    }

    /** Asks the SDK whether this device is registered to the backend; false on error. */
     public boolean isRegisteredToBackend() {
        boolean bRegistered = false;
        try {
            bRegistered = sdk.E();

            return bRegistered;

        } catch (d.h.a.a.d.c.a_2 e) {
            Log.v("Dormakaba Log:", "e.getLocalizedMessage()");
            return bRegistered;
        }
    }

    void initSdk() throws d.h.a.a.d.c.a_2 {
            System.out.print("initSdk method called");
        this.sdk = d.h.a.a.d.b_2.a(this.context);

        this.registerListeners();

        // Registration is skipped when the SDK already holds its backend configuration.
        if (!this.sdk.Q()) {
            d.h.a.a.d.a_2 instance = this.sdk;
            long appId = this.config.appId;
            String username = this.config.username;
            String secretKey = this.config.secretKey;
            instance.I(appId, username, secretKey, "https://api.legicconnect.com/public");
        }

        this.sdk.R(true);
        // BLE is activated only for a registered device whose BLE transport is available but not
        // yet active.
        if (this.sdk.E() &&
                this.sdk.K(o_2.BLE) &&
                !this.sdk.F(o_2.BLE)) {
            this.sdk.L(o_2.BLE);
        }

    }

    public void releaseSdk() {
        if (sdk != null) {
            sdk.l();
        }
    }

    /**
     * Called in initSdk and again from "registerDelegates"; an SDK error stops at the listener
     * that failed, leaving earlier ones registered.
     */
    void registerListeners() {
        System.out.print("register listener: start");
        if (sdk == null) {
            return;
        }
        try {
            sdk.T(this);
            sdk.M(this);
            sdk.N(this);
            sdk.J(this);
            sdk.S(this);
        }

        catch (d.h.a.a.d.c.a_2 e) {
            System.out.print("Could not register listener: " + e.getLocalizedMessage());
        }
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void synchronize() {
        sdk.A();
    }

    void unregisterDelegates() {
        if (sdk == null) {
            return ;
        }
        sdk.B(this);
    }

    private static final String EVENT_SDK_DEACTIVATED = "sdkDeactivatedEvent";

    private static final String EVENT_SDK_ACTIVATED = "sdkActivatedEvent";

    @Override
    public void a(d.h.a.a.d.e.c_2 fileKeyMode, o_2 transport) {

    }

    @Override
    public void c(i_2 fileInfo) {

    }

    @Override
    public void d(i_2 fileInfo, o_2 transport) {

    }

    @Override
    public void b(i_2 file, o_2 transport){

        Log.v("Dormakab: =====>", "Reader read Event on file  "  + file  +" on interface " + transport);
        // Fixed payload sent back to the reader each time a read event arrives.
        byte[] data = new byte[]{(byte)0x00, (byte)0x01, (byte)0x01};
        try {
            sdk.P(data, d.h.a.a.d.e.c_2.ENCRYPTED_MACED_FILE_KEYS, transport);

        } catch (d.h.a.a.d.c.a_2 e) {

            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", e.getLocalizedMessage());


            sendEvent("readerReadFileEventFail", map);
         }
    };

    @Override
    public void e(long id, d.h.a.a.d.e.f_2 type, int event, o_2 transport) {

        Log.v("Dormakab: =====>", "readerConnectEvent called  on interface " + transport);
    }

    @Override
    public void f(
            byte[] bytes, d.h.a.a.d.e.c_2 fileKeyMode, o_2 transport) {

        // Event "isSuccess" follows the lock's unlock flag; the message is the localized
        // interpretation.
        LockMessage msg = new LockMessage(bytes);
        String info = "";
        if (msg.isUnlocked()) {
            info += "Door unlocked!!!\n";
            info += "Raw Message from Lock:\n" + msg.getRawMessage()+"\n";
            info += "Interpreted Message from Lock:\n" + msg.getInterpretedMessage(context)+"\n";
        } else {
            info += "Door unlock failed!!!\n";
            info += "Raw Message from Lock:\n" + msg.getRawMessage()+"\n";
            info += "Interpreted Message from Lock:\n" + msg.getInterpretedMessage(context)+"\n";
        }
        System.out.print(info);

        HashMap<String, Object> map = new HashMap<>();
        map.put("isSuccess", msg.isUnlocked());
        map.put("message", msg.getInterpretedMessage(context));
        sendEvent("readerLcMessageEvent", map);
    }

     // FLUTTER ACTIVITY AWARE METHODS
     @Override
     public void g(io.flutter.embedding.engine.h.c.c_2 activityPluginBinding) {
         Log.v("DormakabaLockPlugin ", "====> onAttachedToActivity");
         this.activity = activityPluginBinding.c();
         this.setActivity(activityPluginBinding.c());
     }

     @Override
     public void h(io.flutter.embedding.engine.h.a_2.b_2 binding) {
         System.out.print("DormakabaLockPlugin ====> onAttachedToEngine");
       this.attachToEngine(binding.b(), binding.a(), null);
     }

     @Override
     public void i(long id, d.h.a.a.d.e.f_2 type, o_2 transport) {
         // Sent with null data, unlike the map sent by activateFileAtIndex under the same event
         // name.
         sendEvent(EVENT_SDK_DEACTIVATED, null);
     }

     @Override
     public void k(long id, d.h.a.a.d.e.f_2 type, o_2 transport) {
         sendEvent(EVENT_SDK_ACTIVATED, null);
     }

     @Override
     public void m() {
         this.r();
     }

    @Override
    public void n() {
        sendEvent("backendSynchronizeStartEvent", null);
    }

    @Override
    public void o(d.h.a.a.d.e.h_2 operationResult) {
        HashMap<String, Object> map;
        map = new HashMap<>();
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.a().a());
        sendEvent("backendSynchronizeDoneEvent", map);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request delivers empty arrays
        if (permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Only the first permission is inspected; the request code is ignored.
            locationPermissionSink.b(grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            return true;
        }
        return false;
    }

    @Override
    public void p(o_2 transport, p_2 hardwareState) {

    }

    @Override
    public void q(d.h.a.a.d.e.h_2 operationResult) {
        HashMap<String, Object> map;
        map = new HashMap<>();
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.a().a());
        sendEvent("backendUnregisterDoneEvent", map);

    }

     // FLUTTER ACTIVITY AWARE METHODS
     @Override
     public void r() {
         setActivity(null);
     }

     @Override
     public void s(io.flutter.embedding.engine.h.c.c_2 activityPluginBinding) {
         g(activityPluginBinding);
     }

    @Override
    public void u(d.h.a.a.d.e.h_2 operationResult) {

        HashMap<String, Object> map;
        map = new HashMap<>();
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.a().a());
        sendEvent("backendRegistrationStartDoneEvent", map);

       // Registration continues with the token saved by "register" even when this step failed.
       sdk.m(registrationToken);
     }

    @Override
    public void t(io.flutter.embedding.engine.h.a_2.b_2 binding) {
        tearDownChannel();
    }

    @Override
    public void v(d.h.a.a.d.e.h_2 operationResult) {
        // After registration finishes, BLE is activated if available and not active; an SDK error
        // here means no finish event reaches Dart.
        try {
            if(sdk.K(o_2.BLE) &&
                !sdk.F(o_2.BLE)) {
                sdk.L(o_2.BLE);
            }
            HashMap<String, Object> map;
            map = new HashMap<>();
            map.put("isSuccess", operationResult.isSuccess());
            map.put("message", operationResult.a().a());
            sendEvent("backendRegistrationFinishedDoneEvent", map);
        }
        catch (d.h.a.a.d.c.a_2 e) {
            e.printStackTrace();
            Log.v("DormakabaLock plugin:", e.getLocalizedMessage());
        }
    }

    // HANDLING METHOD CALLS

     @Override
     public void y(i.a.d.a.i_2 call, j_2.d_2 result) {

         System.out.print("onMethodCall called");
         // Below API 25 every call returns null without running, so Dart gets no error for
         // unsupported devices.
         if (Build.VERSION.SDK_INT < 25) {
             result.b(null);
             return;
         }

         switch (call.a) {


             case "canUseDormakabaService":
                 boolean status = this.canUseService();
                 result.b(status);
                 return;
             case "getIsRegisteredToBackend":
                 boolean r = this.isRegisteredToBackend();
                 result.b(r);
                 return;
             case "sdkInitialize":
                 // Expects five strings: the app id as a decimal number, username, secret key and
                 // two further values that SdkConfig ignores.
                 List<String> items = (List<String>)call.b();
                 config = new SdkConfig(Long.parseLong(items.get(0)), items.get(1), items.get(2),
                         items.get(3), items.get(4));
                 try{
                         // Failures are only printed; Dart still receives a null success result.
                         this.initSdk();
                 } catch (Exception e){
                     System.out.print(e.getLocalizedMessage());
                 }

                 break;
             case "register":
                 // Argument 0 goes to the SDK, argument 1 is kept as the token for the later
                 // registration step.
                 List<String> arguments = (List<String>)call.b();
                 registrationToken = arguments.get(1);
                 sdk.C(arguments.get(0),config.keyType);

              break;
             case "synchronize":
                 this.synchronize();

                 break;
             case "unRegisterDevice":
                 this.releaseSdk();
                 break;
             case "registerDelegates":

                 registerListeners();
                 break;
             case "unregisterDelegates":
                 this.unregisterDelegates();
                 break;
             case "getAllFiles":
                 getAllFiles();
                 break;

             case "deActivateAllFiles":
                 deactivateAllFiles();
                 break;
             case "activateFileAtIndex":
                 // A null argument throws NullPointerException on unboxing.
                 Integer index = (Integer) call.b();
                 activateFileAtIndex(index);
                 break;

             case "showAppSetting":
                 openAppSettings();
                 result.b(null);
                 return;
             default:
                 result.c();
                 return;
         }
         // Calls that break out of the switch answer null; their outcome arrives later as events.
         result.b(null);
     }
}
