/*
 * Bridges a native lock SDK to Flutter. Dart calls arrive on one method channel and onMethodCall
 * dispatches them; most outcomes go back to Dart not as the call's result but as named method
 * invocations that sendEvent posts to the main thread. Two event channels carry integer codes:
 * Bluetooth state from checkBluetooth, and location permission results. The SDK object stays null
 * until the sdkInitialize call runs initSdk, which also registers this class as the SDK's
 * listener, so the other SDK-backed calls depend on that call coming first. Several listener
 * callbacks turn SDK results into maps with isSuccess and message keys; a few send a null payload.
 */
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

import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileAttribute;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.Transport;
import telmerex.sdk.api.model.HardwareState;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockPlugin
        implements
            io.flutter.embedding.engine.plugins.FlutterPlugin,
            io.flutter.embedding.engine.plugins.activity.ActivityAware,
            PluginRegistry.RequestPermissionsResultListener,
            MethodChannel.MethodCallHandler,
            telmerex.sdk.api.listener.ResetListener,
            telmerex.sdk.api.listener.ActivationListener,
            telmerex.sdk.api.listener.LegacyDataListener,
            telmerex.sdk.api.listener.LegacyFileListener,
            telmerex.sdk.api.listener.FileEventListener
   {

    // FIELDS
    private MethodChannel channel;
    /**
     * Event stream for the Bluetooth state codes that checkBluetooth pushes.
     */
    private EventChannel requestResultChannel;
    /**
     * Event stream for location permission codes: 0 from checkLocationPermission when the
     * permission is missing, and 1 or 0 from onRequestPermissionsResult.
     */
    private EventChannel locationPermissionChannel;
    /**
     * Set by attachToEngine. It is used to obtain the SDK instance, to start the settings screen
     * and to interpret lock messages.
     */
    private Context context;

    /**
     * Null until initSdk runs. registerListeners, unregisterDelegates and releaseSdk check for
     * null, but the other methods that use it dereference it directly.
     */
    protected mobile.sdk.api.MobileSdk sdk;

    /**
     * Bound to the main looper, so invokeMethod in sendEvent runs on the main thread whichever
     * thread an SDK callback arrives on, as Flutter platform channels require.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Replaced by every sdkInitialize call before initSdk runs. initSdk reads the backend settings
     * from it, and register reads keyType from it, so register needs it set.
     */
    SdkConfig config;

    /**
     * Second argument of the register call, kept until onDeactivated hands it to sdk.setPassword.
     */
    String registrationToken;

    /**
     * Null on the onAttachedToEngine path until onAttachedToActivity runs. checkLocationPermission
     * and openAppSettings read it.
     */
    private Activity activity;

    /**
     * Set only while Dart listens on the request result stream; checkBluetooth pushes to it only
     * when it is set.
     */
    private EventChannel.EventSink requestResultSink = null;
    /**
     * Set while Dart listens on the location stream and cleared on cancel.
     */
    private EventChannel.EventSink locationPermissionSink = null;

    // CHECK IF BLUETOOTH IS ENABLE OR NOT
    private Boolean checkBluetooth() {
        // Returns three states and pushes the matching code when a listener exists: no adapter
        // gives null and code 3, enabled gives true and 1, disabled gives false and 0.
        // getDefaultAdapter returns null on devices without Bluetooth.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.d("DormakabaLock plugin:", "Bluetooth adapter is missing");
            if (requestResultSink != null) {
                requestResultSink.success(3);
            }
            return  null;
        } else if (bluetoothAdapter.isEnabled()) {
            Log.d("DormakabaLock plugin:", "Bluetooth adapter enabled");
            if (requestResultSink != null) {
                requestResultSink.success(1);
            }
            return  true;
        } else {
            if (requestResultSink != null) {
                requestResultSink.success(0);
            }
            return  false;
        }

    }

    private boolean checkLocationPermission() {
            // Before API 23, permissions are granted at install time, so there is nothing to
            // check.
            if (Build.VERSION.SDK_INT < 23) {
                return true;
            }
            try {
                // A result of 0 equals PackageManager.PERMISSION_GRANTED. Any other result pushes
                // 0 on the location stream; this method never requests the permission itself.
                if (
                        this.activity.getPackageManager().checkPermission(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                this.activity.getPackageName()
                        ) == 0
                ) {
                    return true;
                }
                else {
                    locationPermissionSink.success(0);
                    return false;
                }
            } catch (Exception e) {
                // Any exception thrown while checking is logged and treated as not granted.
                Log.v("DormakabaLock plugin:", e.getLocalizedMessage());
                return false;
            }
    }

    // INFRASTRUCTURE
    public static String toHexString(byte[] bytes) {
        // A null array gives an empty string instead of throwing.
        if (bytes == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte theByte : bytes) {
            // Each byte becomes two uppercase hex digits, and %X formats a negative byte as
            // unsigned, so {0x0A, (byte)0xFF} gives "0AFF".
            stringBuilder.append(String.format("%02X", theByte));
        }
        return stringBuilder.toString();
    }

    private void setupRequestResultChannel(io.flutter.plugin.common.BinaryMessenger messenger) {
        // Dart receives the Bluetooth codes on this channel; the handler below only stores or
        // clears the sink.
        this.requestResultChannel =
                new EventChannel(messenger, "plugins.simform.io/bt_request_result");
        EventChannel.StreamHandler requestResultHandler =
                new EventChannel.StreamHandler() {
                    public void onListen(Object arguments, EventChannel.EventSink events) {
                        // Keeping the sink lets checkBluetooth push to the Dart listener.
                        requestResultSink = events;
                    }

                    // Stream cancel: drop the sink; later pushes are then skipped.
                    public void onCancel(Object arguments) {
                        requestResultSink = null;
                    }
                };
        requestResultChannel.setStreamHandler(requestResultHandler);
    }


    private void setupLocationPermissionChannel(io.flutter.plugin.common.BinaryMessenger messenger) {
        // Same pattern as the request result channel, feeding locationPermissionSink.
        locationPermissionChannel = new EventChannel(messenger, "plugins.simform.io/location_permission_result");
        EventChannel.StreamHandler locationPermissionHandler = new EventChannel.StreamHandler() {
            public void onListen(Object arguments, EventChannel.EventSink events) {
                locationPermissionSink = events;
            }

            public void onCancel(Object arguments) {
                locationPermissionSink = null;
            }
        };
        locationPermissionChannel.setStreamHandler(locationPermissionHandler);
    }

    /**
     * Entry point for the older Flutter embedding: the registrar supplies the activity at once,
     * unlike the onAttachedToEngine path.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
            System.out.print("registerWith");
        new LockPlugin().attachToEngine(registrar.messenger(), registrar.context(), registrar.activity());
    }

    /**
     * Shared by both embedding paths. It makes this object the method call handler and wires both
     * event channels on the same messenger; the activity may be null here.
     */
    private void attachToEngine(io.flutter.plugin.common.BinaryMessenger messenger, Context context, Activity activity) {
            System.out.print("Setup method called");
        this.channel = new MethodChannel(messenger, "plugins.simform.io/dormakaba_lock");
        this.context = context;
        this.activity = activity;
        channel.setMethodCallHandler(this);
        setupRequestResultChannel(messenger);
        setupLocationPermissionChannel(messenger);


    }

    /**
     * Opens the system details screen for this app's package. The package name is read from
     * activity, so an activity must be attached.
     */
    private  void openAppSettings(){
        Log.v("DormakabaLock plugin:","android.settings.APPLICATION_DETAILS_SETTINGS");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NEW_TASK is needed because context may be an application context, which cannot start an
        // activity without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * After channel is nulled, sendEvent runnables that run later find it null and drop their
     * event.
     */
    private void tearDownChannel() {
        channel.setMethodCallHandler(null);
        channel = null;
    }

    /**
     * The index is 1-based: with three deployed files, i = 3 picks get(2). An index above the list
     * size only prints a message and sends no event.
     */
    public void activateFileAtIndex(int i){
        try {
                // The outer catch turns a failure to list files into the same failed
                // sdkActivatedEvent.
                List<FileInfo> deployedFiles = sdk.getFiles(FileStatus.DEPLOYED);
                if(i <=  deployedFiles.size()){
                    FileInfo fileInfo = deployedFiles.get(i-1);
                    System.out.print("file Id " + toHexString(fileInfo.getData()));
                    try {
                        // Activation and setting the default share one try, so a throw from either
                        // one sends a single failed event; success is reported only when both
                        // calls return.
                        sdk.activateFile(fileInfo);
                        sdk.setDefaultFile(fileInfo, telmerex.sdk.api.model.KeyOwner.LC_PROJECT_DEFAULT, true);
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("isSuccess", true);
                        map.put("message", "");
                        sendEvent(EVENT_SDK_ACTIVATED, map);

                    } catch (mobile.sdk.api.exception.MobileSdkException e2) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("isSuccess", false);
                        map.put("message", "Error while activating file:"  + e2.getLocalizedMessage());
                        sendEvent(EVENT_SDK_ACTIVATED, map);
                    }
                }else {
                    System.out.print("File referenced by index does not exist");
                }
        } catch (mobile.sdk.api.exception.MobileSdkException e) {
            System.out.print(e.getLocalizedMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", "Error while activating file:"  + e.getLocalizedMessage());
            sendEvent(EVENT_SDK_ACTIVATED, map);
            System.out.print(e.getLocalizedMessage());
        }
    }

    /**
     * The channel is checked when the runnable runs, not when it is posted, so events queued
     * before tearDownChannel are dropped. data may be null; several callbacks send no payload.
     */
    void sendEvent(String name, HashMap<String, Object> data) {
        Runnable r =
                new Runnable() {
                    @Override
                    public void run() {
                        if (channel != null) {
                            channel.invokeMethod(name, data);
                        }
                    }
                };
        handler.post(r);
    }

    /** Returns true if Bluetooth is enabled and the location permission is granted. */
    boolean canUseService() {
        // Location is checked only when Bluetooth is enabled: no adapter or a disabled adapter
        // gives false at once. Each call also pushes the Bluetooth code on the request result
        // stream.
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
                // One deactivation event is sent per deployed file, reporting failure when that
                // file's deactivation threw; an empty list sends none.
                List<FileInfo> deployedFiles = sdk.getFiles(FileStatus.DEPLOYED);
                for (FileInfo info : deployedFiles) {
                    boolean deactivated = true;
                    String message = "";
                    try {
                        // Each file has its own try, so one failed deactivation does not stop the
                        // rest.
                        sdk.deactivateFile(info);
                    } catch (mobile.sdk.api.exception.MobileSdkException e2) {
                        System.out.print(e2.getLocalizedMessage());
                        deactivated = false;
                        message = "Error while deactivating file:" + e2.getLocalizedMessage();
                    }
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("isSuccess", deactivated);
                    map.put("message", message);
                    sendEvent("sdkDeactivatedEvent", map);
                }
        } catch (mobile.sdk.api.exception.MobileSdkException e) {
            // A failure to list the files sends one failed deactivation event in place of the
            // per-file events.
            System.out.print(e.getLocalizedMessage());
            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", "Error while activating file:"  + e.getLocalizedMessage());
            sendEvent("sdkDeactivatedEvent", map);
            System.out.print(e.getLocalizedMessage());
        }
    }


    /**
     * Reports the deployed files to Dart as a getAllFileDone event, not as a return value. Each
     * entry holds State, FileId as hex, and every attribute's base64 value under its attribute
     * name. Only files with non-empty data and at least one attribute are kept: of two files, one
     * with empty data, one entry is sent.
     */
    public void getAllFiles() {
        System.out.print("Get all files from SDK");
        try{
            List<FileInfo> files = sdk.getFiles(FileStatus.DEPLOYED);
            List<Map<String, Object>> validFiles = new ArrayList<>();
            // The counter advances for skipped files too and appears only in the printed text.
            int i = 1;
            for (FileInfo info : files) {
                StringBuilder sb = new StringBuilder();
                sb.append("Index: " + i++);
                sb.append("\nState: ");
                sb.append(info.getStatus().toString());
                HashMap<String, Object> map = new HashMap<>();
                map.put("State", info.getStatus().toString());

                // Files with empty data are skipped entirely.
                if (info.getData().length > 0) {
                    sb.append("\nFile Id: ");
                    sb.append(toHexString(info.getData()));
                    map.put("FileId", toHexString(info.getData()));

                    Map<String, FileAttribute> attributes = info.getAttributes();
                    if (!attributes.isEmpty()) {
                        for (String key : attributes.keySet()) {
                            sb.append("\n");
                            sb.append(key);
                            sb.append(": ");
                            sb.append(attributes.get(key).getBase64Value());
                            map.put(key, attributes.get(key).getBase64Value());
                        }
                        // Added only inside the non-empty attributes branch, so a file with data
                        // but no attributes is left out.
                        validFiles.add(map);
                        System.out.print(sb);
                    }
                }}
                System.out.print("validFiles.count:" +validFiles.size());

                HashMap<String, Object> map = new HashMap<>();
                // An empty result still counts as success, with message "No file found" and an
                // empty list.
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

        } catch (mobile.sdk.api.exception.MobileSdkException e) {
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
        // Stays false when isRegistered throws, so an SDK error reads as not registered.
        boolean bRegistered = false;
        try {
            bRegistered = sdk.isRegistered();

            return bRegistered;

        } catch (mobile.sdk.api.exception.MobileSdkException e) {
            Log.v("Dormakaba Log:", "e.getLocalizedMessage()");
            return bRegistered;
        }
    }

    /**
     * Gets the SDK from the factory and registers listeners before any configuration. The backend
     * is configured only when the SDK is not yet initialized, so a repeated call keeps the earlier
     * backend settings. Exceptions propagate to onMethodCall, which reports them as an error
     * result.
     */
    void initSdk() throws mobile.sdk.api.exception.MobileSdkException {
            System.out.print("initSdk method called");
        this.sdk = mobile.sdk.api.MobileSdkFactory.getInstance(this.context);

        this.registerListeners();

        if (!this.sdk.isInitialized()) {
            mobile.sdk.api.MobileSdk instance = this.sdk;
            long appId = this.config.appId;
            String username = this.config.username;
            String secretKey = this.config.secretKey;
            instance.configureBackend(appId, username, secretKey, this.config.backendUrl);
        }

        this.sdk.setEnabled(true);
        // BLE is activated only for a registered device where BLE is usable but not yet supported;
        // the checks short-circuit in this order.
        if (this.sdk.isRegistered() &&
                this.sdk.canUse(Transport.BLE) &&
                !this.sdk.isSupported(Transport.BLE)) {
            this.sdk.activateTransport(Transport.BLE);
        }

    }

    /**
     * Closes the SDK but keeps the reference, so sdk stays non-null afterwards.
     */
    public void releaseSdk() {
        if (sdk != null) {
            sdk.close();
        }
    }

    /**
     * Does nothing before initSdk, and this object serves as every listener. All calls share one
     * try, so a throw skips the registrations after it. Both initSdk and the registerDelegates
     * call reach this method.
     */
    void registerListeners() {
        System.out.print("register listener: start");
        if (sdk == null) {
            return;
        }
        try {
            sdk.setErrorListener(this);
            sdk.addActivationListener(this);
            sdk.setLegacyDataListener(this);
            sdk.requestIdentifier(this);
            sdk.addFileEventListener(this);
        }

        catch (mobile.sdk.api.exception.MobileSdkException e) {
            System.out.print("Could not register listener: " + e.getLocalizedMessage());
        }
    }

    void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Needs initSdk to have run, because sdk is dereferenced without a check.
     */
    public void synchronize() {
        sdk.synchronize();
    }

    /**
     * Removes this object from the SDK's listeners; does nothing before initSdk.
     */
    void unregisterDelegates() {
        if (sdk == null) {
            return ;
        }
        sdk.removeListener(this);
    }

    /**
     * Sent by onFileReceived; deactivateAllFiles spells out the same string directly.
     */
    private static final String EVENT_SDK_DEACTIVATED = "sdkDeactivatedEvent";

    /**
     * Used by activateFileAtIndex and onFileSent.
     */
    private static final String EVENT_SDK_ACTIVATED = "sdkActivatedEvent";

    /**
     * This callback and the other empty ones exist only to satisfy the listener interfaces.
     */
    @Override
    public void onDataReceived(telmerex.sdk.api.model.FileKeyMode fileKeyMode, Transport transport) {

    }

    @Override
    public void onFileRemoved(FileInfo fileInfo) {

    }

    @Override
    public void onFileSynced(FileInfo fileInfo, Transport transport) {

    }

    /**
     * Replies to each added file by sending a fixed three-byte payload over the same transport.
     * Only a send failure reaches Dart, as readerReadFileEventFail; success sends no event.
     */
    @Override
    public void onFileAdded(FileInfo file, Transport transport){

        Log.v("Dormakab: =====>", "Reader read Event on file  "  + file  +" on interface " + transport);
        byte[] data = new byte[]{(byte)0x00, (byte)0x01, (byte)0x01};
        try {
            sdk.sendData(data, telmerex.sdk.api.model.FileKeyMode.ENCRYPTED_MACED_FILE_KEYS, transport);

        } catch (mobile.sdk.api.exception.MobileSdkException e) {

            HashMap<String, Object> map = new HashMap<>();
            map.put("isSuccess", false);
            map.put("message", e.getLocalizedMessage());


            sendEvent("readerReadFileEventFail", map);
         }
    };

    @Override
    public void onSessionEvent(long id, telmerex.sdk.api.model.IdType type, int event, Transport transport) {

        Log.v("Dormakab: =====>", "readerConnectEvent called  on interface " + transport);
    }

    @Override
    public void onBytesReceived(
            byte[] bytes, telmerex.sdk.api.model.FileKeyMode fileKeyMode, Transport transport) {

        // The printed text is for the console only. Dart gets isUnlocked as isSuccess and the
        // interpreted message as message.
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
     public void onAttachedToActivity(io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding activityPluginBinding) {
         // The permission listener registered here is what lets onRequestPermissionsResult receive
         // results while an activity is attached.
         Log.v("DormakabaLockPlugin ", "====> onAttachedToActivity");
         this.activity = activityPluginBinding.getActivity();
         this.setActivity(activityPluginBinding.getActivity());
         activityPluginBinding.addRequestPermissionsResultListener(this);
     }

     @Override
     public void onAttachedToEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
         System.out.print("DormakabaLockPlugin ====> onAttachedToEngine");
       // Newer embedding: the application context comes from the binding, and the activity stays
       // null until onAttachedToActivity.
       this.attachToEngine(binding.getBinaryMessenger(), binding.getApplicationContext(), null);
     }

     @Override
     public void onFileReceived(long id, telmerex.sdk.api.model.IdType type, Transport transport) {
         // Sends sdkDeactivatedEvent with a null payload; onFileSent below does the same with
         // sdkActivatedEvent.
         sendEvent(EVENT_SDK_DEACTIVATED, null);
     }

     @Override
     public void onFileSent(long id, telmerex.sdk.api.model.IdType type, Transport transport) {
         sendEvent(EVENT_SDK_ACTIVATED, null);
     }

     @Override
     public void onDetachedFromActivityForConfigChanges() {
         // Drops the activity; onReattachedToActivityForConfigChanges attaches it again.
         this.onDetachedFromActivity();
     }

    @Override
    public void onResetDone() {
        // Signals backendSynchronizeStartEvent with no payload.
        sendEvent("backendSynchronizeStartEvent", null);
    }

    @Override
    public void onResult(telmerex.sdk.api.model.OperationResult operationResult) {
        HashMap<String, Object> map;
        map = new HashMap<>();
        // Forwards the operation's success flag and result message as backendSynchronizeDoneEvent.
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.getResult().getMessage());
        sendEvent("backendSynchronizeDoneEvent", map);
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A cancelled request delivers empty arrays
        if (permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // With no Dart listener, the result is dropped but still reported as handled.
            if (locationPermissionSink != null) {
                locationPermissionSink.success(grantResults[0] == PackageManager.PERMISSION_GRANTED ? 1 : 0);
            }
            return true;
        }
        // Results for other permissions are left to other listeners.
        return false;
    }

    @Override
    public void onHardwareState(Transport transport, HardwareState hardwareState) {

    }

    @Override
    public void onActivated(telmerex.sdk.api.model.OperationResult operationResult) {
        HashMap<String, Object> map;
        map = new HashMap<>();
        // Mapped to backendUnregisterDoneEvent.
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.getResult().getMessage());
        sendEvent("backendUnregisterDoneEvent", map);

    }

     // FLUTTER ACTIVITY AWARE METHODS
     @Override
     public void onDetachedFromActivity() {
         setActivity(null);
     }

     @Override
     public void onReattachedToActivityForConfigChanges(io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding activityPluginBinding) {
         onAttachedToActivity(activityPluginBinding);
     }

    @Override
    public void onDeactivated(telmerex.sdk.api.model.OperationResult operationResult) {

        HashMap<String, Object> map;
        map = new HashMap<>();
        // Sends backendRegistrationStartDoneEvent, then sets the password from the token that
        // register stored. The token is null if register has not run.
        map.put("isSuccess", operationResult.isSuccess());
        map.put("message", operationResult.getResult().getMessage());
        sendEvent("backendRegistrationStartDoneEvent", map);

       sdk.setPassword(registrationToken);
     }

    @Override
    public void onDetachedFromEngine(io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding binding) {
        // Unhooks the method channel; the event channels keep their handlers.
        tearDownChannel();
    }

    @Override
    public void onActivationFailed(telmerex.sdk.api.model.OperationResult operationResult) {
        try {
            // Tries to activate BLE before reporting. If canUse, isSupported or activateTransport
            // throws, the failure is only logged and no backendRegistrationFinishedDoneEvent is
            // sent.
            if(sdk.canUse(Transport.BLE) &&
                !sdk.isSupported(Transport.BLE)) {
                sdk.activateTransport(Transport.BLE);
            }
            HashMap<String, Object> map;
            map = new HashMap<>();
            map.put("isSuccess", operationResult.isSuccess());
            map.put("message", operationResult.getResult().getMessage());
            sendEvent("backendRegistrationFinishedDoneEvent", map);
        }
        catch (mobile.sdk.api.exception.MobileSdkException e) {
            e.printStackTrace();
            Log.v("DormakabaLock plugin:", e.getLocalizedMessage());
        }
    }

    // HANDLING METHOD CALLS

     @Override
     public void onMethodCall(io.flutter.plugin.common.MethodCall call, MethodChannel.Result result) {

         System.out.print("onMethodCall called");
         // Below API 25, every call is answered with a null success and nothing runs.
         if (Build.VERSION.SDK_INT < 25) {
             result.success(null);
             return;
         }

         // Cases either reply and return, or break to the shared success(null) at the end. Calls
         // that produce events reply with null at once, and their real outcome arrives later
         // through sendEvent.
         switch (call.method) {


             case "canUseDormakabaService":
                 // Also pushes the Bluetooth code on the request result stream as a side effect.
                 boolean status = this.canUseService();
                 result.success(status);
                 return;
             case "getIsRegisteredToBackend":
                 boolean r = this.isRegisteredToBackend();
                 result.success(r);
                 return;
             case "sdkInitialize":
                 // Expects five strings: the app id as a decimal number, username, secret key, the
                 // backend URL and a further value that SdkConfig ignores.
                 List<String> items = (List<String>)call.arguments();
                 // config is replaced before init, so a failed init still leaves the new settings
                 // in place for register.
                 config = new SdkConfig(Long.parseLong(items.get(0)), items.get(1), items.get(2),
                         items.get(3), items.get(4));
                 try{
                         // Failures are printed and reported to Dart as an error result.
                         this.initSdk();
                 } catch (Exception e){
                     System.out.print(e.getLocalizedMessage());
                     result.error("sdkInitialize", e.getLocalizedMessage(), null);
                     return;
                 }

                 break;
             case "register":
                 // Expects two strings: the value passed to sendNotification first, then the
                 // registration token.
                 List<String> arguments = (List<String>)call.arguments();
                 registrationToken = arguments.get(1);
                 // keyType is never set by SdkConfig's constructor, so it keeps its field default.
                 sdk.sendNotification(arguments.get(0),config.keyType);

              break;
             case "synchronize":
                 this.synchronize();

                 break;
             case "unRegisterDevice":
                 // Only closes the SDK; the sdk field keeps the closed instance.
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
                 // A 1-based index, as activateFileAtIndex requires.
                 Integer index = (Integer) call.arguments();
                 activateFileAtIndex(index);
                 break;

             case "showAppSetting":
                 openAppSettings();
                 result.success(null);
                 return;
             default:
                 // Any method name not listed gets notImplemented.
                 result.notImplemented();
                 return;
         }
         // Shared reply for every case that breaks out of the switch.
         result.success(null);
     }
}
