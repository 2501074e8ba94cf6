/*
 * Runs LockPlugin end to end through the real MainActivity under Robolectric. Each test sends
 * method calls on the lock channel through the engine's DartExecutor, idles the main looper and
 * reads the reply envelope. A listener set in launch records every MethodCall the app pushes to
 * Dart in invoked, and every other message's value in events, keyed by channel. Tests then assert
 * on those two collections. Before and after each test, the SDK's static instances and database
 * helpers are nulled by reflection. The backend URLs point at a loopback port that was bound and
 * then released, so network jobs end with a connection failure. JSON helpers build backend file
 * entries, and a seeded database makes the device look already registered.
 */
package lock.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import app.ble.core.ShadowGattServer;
import app.common.error.CoreInterface;
import app.plugin.callback.NfcEventForwarder;
import app.plugin.message.FileId;
import app.plugin.request.SdkFile;
import app.push.provider.BackendDeviceProvider;
import app.record.RecordRequest;
import app.storage.sqlite.DatabaseHelper;
import app.storage.sqlite2.SqlHelper;
import app.types.CommInterface;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.Envelope;
import io.flutter.plugin.common.MethodCall;
import lock.app.MainActivity;
import mobile.sdk.api.MobileSdk;
import mobile.sdk.api.MobileSdkFactory;
import sdk.SdkFacade;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.Transport;

/** LockPlugin's jobs through MainActivity as the start builds it, the backend URL on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServer.class)
public class LockPluginTest {

    /**
     * Channel that call() invokes LockPlugin's methods on; its reply envelope carries either a
     * value or a kind such as "error" or "notImplemented".
     */
    private static final String LOCK = "plugins.simform.io/dormakaba_lock";
    /**
     * Event channels whose streams start() opens with "listen"; their values collect in events
     * under these names, e.g. BT holding [0, 1, 3] after three availability checks.
     */
    private static final String BT = "plugins.simform.io/bt_request_result";
    private static final String LOCATION = "plugins.simform.io/location_permission_result";

    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Method calls the app made to Dart, in arrival order; named(), last() and await() all read
     * from this list.
     */
    private final List<MethodCall> invoked = new ArrayList<>();
    /**
     * Per-channel values of every non-MethodCall message the listener saw; a channel that never
     * sent anything has no key, so get() returns null.
     */
    private final Map<String, List<Object>> events = new HashMap<>();
    private int port;

    @Before
    public void start() throws Exception {
        // Clearing the singletons before the launch, too, means the activity starts its SDK from
        // nothing even if a static instance was left behind.
        freshProcess();
        launch();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // a phone with Bluetooth on
        // Opens both event streams so the plugin's Bluetooth and location values reach the
        // listener; the replies to "listen" are ignored.
        dart.invoke(BT, "listen", null, reply -> { });
        dart.invoke(LOCATION, "listen", null, reply -> { });
        // Port 0 lets the OS pick a free port; try-with-resources closes the socket before any
        // test uses the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort(); // closed again: nothing listens there
        }
    }

    /** The app's start: MainActivity built, the Dart side listening to what the plugins send. */
    private void launch() {
        // setup() drives the activity through its lifecycle, so the Flutter engine and its plugins
        // exist before the listener is set.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Splits incoming messages: MethodCalls go to invoked, anything else is treated as an
        // Envelope whose value is appended under its channel.
        dart.setListener((channel, message) -> {
            if (message instanceof MethodCall) {
                invoked.add((MethodCall) message);
            } else {
                events.computeIfAbsent(channel, c -> new ArrayList<>()).add(((Envelope) message).value);
            }
        });
    }

    /** Each test is a fresh app process: the SDK's process-wide instances go, before and after. */
    @After
    public void freshProcess() throws Exception {
        // Each static field is set to null by reflection; if a field is renamed, getDeclaredField
        // throws NoSuchFieldException and every test fails in setup or teardown.
        setStatic(SdkFacade.class, "instance");
        for (String helper : List.of("primaryInstance", "secondaryInstance", "tertiaryInstance", "readableInstance")) {
            setStatic(SqlHelper.class, helper);
        }
        for (String helper : List.of("primaryHelper", "secondaryHelper", "tertiaryHelper")) {
            setStatic(DatabaseHelper.class, helper);
        }
    }

    @Test
    public void availabilityNeedsBluetoothAndLocation() {
        // With Bluetooth on and coarse location requested, the service is available; after
        // denyLocation the same call answers false.
        assertEquals(true, call("canUseDormakabaService", null).value);
        denyLocation();
        assertEquals(false, call("canUseDormakabaService", null).value);
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.ACCESS_COARSE_LOCATION"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Each of the two checks pushed Bluetooth state 1; location went 0 at the denied check,
        // then 1 from the granted permission result.
        assertEquals(List.of(1, 1), events.get(BT));
        assertEquals(List.of(0, 1), events.get(LOCATION));
    }

    @Test
    public void availabilityReportsTheThreeBluetoothStates() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, call("canUseDormakabaService", null).value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, call("canUseDormakabaService", null).value);
        // Without adapter support the check fails even though the adapter was just enabled.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(false, call("canUseDormakabaService", null).value);
        // One Bluetooth state per check: 0 when off, 1 when on, 3 when unsupported.
        assertEquals(List.of(0, 1, 3), events.get(BT));
    }

    @Test
    public void sdkInitializeStartsTheSdkAndActivatesBleForARegisteredDevice() throws Exception {
        registeredByAnOlderSdk();
        // Five arguments, with the same loopback backend URL twice; a successful start replies
        // with a null value.
        assertNull(call("sdkInitialize", List.of("1234", "user", "secret", backend(), backend())).value);
        MobileSdk sdk = MobileSdkFactory.getInstance(activity);
        assertTrue(sdk.isInitialized());
        assertTrue(sdk.isSupported(Transport.BLE));
        // Nothing has been deployed yet, so the SDK lists no deployed files.
        assertEquals(List.of(), sdk.getFiles(FileStatus.DEPLOYED));
    }

    @Test
    public void registeredOnlyOnceTheSdkRuns() {
        // Before sdkInitialize the plugin answers with an error envelope; after it, false, since
        // no registered database was seeded.
        assertEquals("error", call("getIsRegisteredToBackend", null).kind);
        init();
        assertEquals(false, call("getIsRegisteredToBackend", null).value);
    }

    @Test
    public void backendJobsAnswerWithTheirEvents() {
        registeredByAnOlderSdk();
        init();
        // Expected payload when the SDK reaches for the closed loopback port.
        Map<String, Object> refused = Map.of("isSuccess", false, "message", "Failed to connect to /127.0.0.1:" + port);
        call("register", List.of("user@example.com", "token"));
        assertEquals(refused, await("backendRegistrationStartDoneEvent"));
        // The registration start failed, so finishing it reports that nothing is pending.
        assertEquals(Map.of("isSuccess", false, "message", "no pending registration"), await("backendRegistrationFinishedDoneEvent"));
        call("synchronize", null);
        assertEquals(refused, await("backendSynchronizeDoneEvent"));
        // Arrays.asList because List.of rejects null: exactly one start event was sent, with null
        // arguments.
        assertEquals(Arrays.asList((Object) null), named("backendSynchronizeStartEvent"));
        call("unRegisterDevice", null);
        assertEquals(refused, await("backendUnregisterDoneEvent"));
    }

    @Test
    public void backendJobsOfAnUnregisteredDeviceStopInTheSdk() {
        init();
        call("register", List.of("user@example.com", "token"));
        assertEquals(Map.of("isSuccess", false, "message", "Failed to connect to /127.0.0.1:" + port),
                await("backendRegistrationStartDoneEvent"));
        call("synchronize", null);
        // Without registration, synchronize and unregister fail inside the SDK with their own
        // messages, before any connection attempt.
        assertEquals(Map.of("isSuccess", false, "message", "SDK is not registered."), await("backendSynchronizeDoneEvent"));
        call("unRegisterDevice", null);
        assertEquals(Map.of("isSuccess", false, "message", "not registered"), await("backendUnregisterDoneEvent"));
        // Finishing the registration activates BLE first, which needs a registered device: no event.
        assertEquals(List.of(), named("backendRegistrationFinishedDoneEvent"));
        assertEquals(List.of(), named("backendSynchronizeStartEvent"));
    }

    @Test
    public void deployedFilesAreListedActivatedAndDeactivated() throws Exception {
        init();
        call("getAllFiles", null);
        // An empty store still succeeds, with its own message and an empty list.
        assertEquals(Map.of("isSuccess", true, "message", "No file found", "files", List.of()), last("getAllFileDone"));
        deploy(file(1, "room", "101"));
        call("getAllFiles", null);
        assertEquals(Map.of("isSuccess", true, "message", "All files have been fetched", "files",
                List.of(Map.of("State", "deployed", "FileId", hex(1), "room", "101"))), last("getAllFileDone"));
        call("activateFileAtIndex", 1);
        assertEquals(Map.of("isSuccess", true, "message", ""), last("sdkActivatedEvent"));
        call("deActivateAllFiles", null);
        assertEquals(Map.of("isSuccess", true, "message", ""), last("sdkDeactivatedEvent"));
        // Index 2 with one file deployed sends no activation event, so the count stays at 1.
        call("activateFileAtIndex", 2);
        assertEquals(1, named("sdkActivatedEvent").size());
        // a file without its file id can't be handed to the reader plugin: the activation fails
        deploy(byDefinition(2, "room", "102"));
        // The second file has no fileId, so activating it reports isSuccess false.
        call("activateFileAtIndex", 2);
        assertEquals(false, last("sdkActivatedEvent").get("isSuccess"));
    }

    @Test
    public void aFileWhoseSeDataTheReaderPluginHoldsIsListedAgainAfterARestart() throws Exception {
        registeredByAnOlderSdk();
        init();
        // Only file 1 gets SE data in the reader plugin.
        deploySeData(1);
        deploy(file(1, "room", "101"));
        deploy(file(2, "room", "102")); // the reader plugin never got its SE data
        call("getAllFiles", null);
        // Before the restart both deployed files are listed.
        assertEquals(2, ((List<?>) last("getAllFileDone").get("files")).size());

        // New singletons and a new activity within the same test act as a restart; the SDK now
        // lists only file 1, whose SE data exists, and it still activates.
        freshProcess();
        launch();
        init();
        call("getAllFiles", null);
        assertEquals(List.of(Map.of("State", "deployed", "FileId", hex(1), "room", "101")), last("getAllFileDone").get("files"));
        call("activateFileAtIndex", 1);
        assertEquals(Map.of("isSuccess", true, "message", ""), last("sdkActivatedEvent"));
    }

    @Test
    public void getAllFilesSkipsFilesWithoutIdOrAttributes() throws Exception {
        init();
        // File 1 lacks metadata and file 2 lacks a fileId, so only file 3 is listed.
        deploy(file(1, null, null));
        deploy(byDefinition(2, "room", "102"));
        deploy(file(3, "room", "103"));
        call("getAllFiles", null);
        assertEquals(List.of(Map.of("State", "deployed", "FileId", hex(3), "room", "103")), last("getAllFileDone").get("files"));
    }

    @Test
    public void activateFileAtIndexCountsFromOne() throws Exception {
        init();
        deploy(file(1, "room", "101"));
        deploy(file(2, "room", "102"));
        call("activateFileAtIndex", 2);
        List<Boolean> active = new ArrayList<>();
        // listCards returns files in deployment order; index 2 activated the second file only.
        for (SdkFile file : core().listCards()) {
            active.add(file.isActive());
        }
        assertEquals(List.of(false, true), active);
        // Index 0 is an error envelope; index 3 of two files sends no event, leaving one
        // activation event.
        assertEquals("error", call("activateFileAtIndex", 0).kind);
        call("activateFileAtIndex", 3);
        assertEquals(1, named("sdkActivatedEvent").size());
    }

    @Test
    public void aBleReadersLcMessagesReachDart() {
        registeredByAnOlderSdk();
        init();
        // Frame [3][5][1, 0]: the length byte counts the three bytes after it; data 1, 0 gives a
        // success with an empty message.
        readerWrites(3, 5, 1, 0);
        assertEquals(Map.of("isSuccess", true, "message", ""), await("readerLcMessageEvent"));
        // Four bytes follow the length; the reported error is 135. await waits for the second
        // event, since the first is already recorded.
        readerWrites(4, 5, 2, 135, 1);
        assertEquals(Map.of("isSuccess", false, "message", "Lock error 135"), await("readerLcMessageEvent", 2));
    }

    @Test
    public void aReaderReadingAFileGetsNoAnswerFromAnUnregisteredDevice() throws Exception {
        // A reader's file read reaches the core through the plugin's event forwarder (as ReadFile
        // reports it); LockPlugin's fixed answer then can't be sent.
        init();
        deploy(file(1, "room", "101"));
        // Project 7 and id(1) match the deployed file 1's name.
        FileId id = new FileId(7, id(1));
        new NfcEventForwarder(core()).onSessionOpened(id, id, true, CommInterface.BLE, UUID.randomUUID(), 0, 0);
        Map<?, ?> failed = await("readerReadFileEventFail");
        assertEquals(false, failed.get("isSuccess"));
        // contains, because the message includes more text around the SDK's reason.
        assertTrue(failed.get("message").toString().contains("SDK is not registered."));
    }

    @Test
    public void lockMessageReadsTheResultCode() {
        // Two bytes give raw "0012", i.e. two hex digits per byte, and count as unlocked with an
        // empty interpretation.
        LockMessage unlocked = new LockMessage(new byte[] {0, 0x12});
        assertTrue(unlocked.isUnlocked());
        assertEquals("0012", unlocked.getRawMessage());
        assertEquals("", unlocked.getInterpretedMessage(activity));
        assertEquals("Lock error 113", new LockMessage(new byte[] {113}).getInterpretedMessage(activity));
        // (byte) 200 is -56 in Java; like the empty array, it is reported as error 255.
        assertEquals("Lock error 255", new LockMessage(new byte[] {(byte) 200}).getInterpretedMessage(activity));
        LockMessage empty = new LockMessage(new byte[0]);
        assertFalse(empty.isUnlocked());
        assertEquals("Lock error 255", empty.getInterpretedMessage(activity));
    }

    @Test
    public void delegatesSettingsAndUnknownMethods() {
        registeredByAnOlderSdk();
        init();
        // With delegates removed, the reader's 113 result must not reach Dart.
        call("unregisterDelegates", null);
        readerWrites(3, 5, 1, 113);
        // The reader's message is handled on the SDK's threads: let it pass before listening again.
        idle(500);
        call("registerDelegates", null);
        readerWrites(3, 5, 1, 0);
        await("readerLcMessageEvent");
        // Extra idle so any late duplicate would be recorded before asserting exactly one success
        // event.
        idle(100);
        assertEquals(List.of(Map.of("isSuccess", true, "message", "")), named("readerLcMessageEvent"));

        call("showAppSetting", null);
        // showAppSetting starts the system app-details screen for this package.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:lock.app", intent.getDataString());
        // Methods the plugin doesn't handle answer notImplemented.
        assertEquals("notImplemented", call("lockTheDoor", null).kind);
    }

    private String backend() {
        // HTTPS URL on the released port, with a /public path.
        return "https://127.0.0.1:" + port + "/public";
    }

    private void init() {
        call("sdkInitialize", List.of("1234", "user", "secret", backend(), backend()));
    }

    private Envelope call(String method, Object arguments) {
        // One-element array, because the reply lambda can only write to an effectively final
        // holder.
        Envelope[] reply = new Envelope[1];
        dart.invoke(LOCK, method, arguments, r -> reply[0] = (Envelope) r);
        // Running the main looper executes the plugin's handler and delivers its reply; if no
        // reply was posted by then, call returns null.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private List<Object> named(String event) {
        // Arguments of every recorded call with this method name, oldest first; empty when none.
        List<Object> found = new ArrayList<>();
        for (MethodCall call : invoked) {
            if (call.method.equals(event)) {
                found.add(call.arguments);
            }
        }
        return found;
    }

    private Map<?, ?> last(String event) {
        List<Object> found = named(event);
        // Null when the event never arrived; the cast assumes map arguments.
        return found.isEmpty() ? null : (Map<?, ?>) found.get(found.size() - 1);
    }

    private Map<?, ?> await(String event) {
        return await(event, 1);
    }

    /** The SDK answers on its own threads; the main looper runs what LockPlugin posts. */
    private Map<?, ?> await(String event, int count) {
        // Polls about every 10 ms for up to 5 seconds until count events exist; on timeout it
        // returns whatever last() finds, so the assertion fails instead of hanging.
        for (long end = System.currentTimeMillis() + 5000; named(event).size() < count && System.currentTimeMillis() < end; ) {
            idle(10);
        }
        return last(event);
    }

    private static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The sleep gives the SDK's threads time; idling then runs what they posted to the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void denyLocation() {
        // Dropping coarse location from requestedPermissions makes the installed app look as if it
        // never requested it.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals("android.permission.ACCESS_COARSE_LOCATION")).toArray(String[]::new);
    }

    /**
     * The app installed over an older SDK version that had registered the device: its database, which
     * the SDK takes over at its start.
     */
    private void registeredByAnOlderSdk() {
        // The seeded rows mark the device as registered with a wallet instance id and a 4-byte
        // device id blob.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("helix.db"), null);
        db.execSQL("CREATE TABLE TABLE_CONFIG (name TEXT PRIMARY KEY, value)");
        db.execSQL("CREATE TABLE TABLE_BLE (name TEXT PRIMARY KEY, value)");
        db.execSQL("CREATE TABLE TABLE_CARDS (data BLOB)");
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"registered", "true"});
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"walletInstanceId", "wallet-1"});
        db.execSQL("INSERT INTO TABLE_CONFIG (name, value) VALUES (?, ?)", new Object[] {"deviceId", new byte[] {10, 11, 12, 13}});
        db.close();
    }

    /** A BLE reader connects to the SDK's GATT service and writes a request: [length][command][data]. */
    private void readerWrites(int... request) {
        // Ints keep values above 127 readable in callers; the cast wraps 135 into a signed byte.
        byte[] frame = new byte[request.length];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) request[i];
        }
        // The most recent GATT server the shadow captured, i.e. the SDK's BLE service.
        ShadowGattServer server = ShadowGattServer.last();
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The reader connects before writing; the frame then goes to every writable
        // characteristic, with request id 1, response needed, offset 0.
        server.getGattServerCallback().onConnectionStateChange(reader, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        for (BluetoothGattService service : server.services()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
                    server.getGattServerCallback().onCharacteristicWriteRequest(reader, 1, characteristic, false, true, 0, frame);
                }
            }
        }
    }

    private CoreInterface core() throws Exception {
        // Reads the private core field of the object MobileSdkFactory returns, cast to SdkFacade's
        // field type.
        Field core = SdkFacade.class.getDeclaredField("core");
        core.setAccessible(true);
        return (CoreInterface) core.get(MobileSdkFactory.getInstance(activity));
    }

    /** A file entry as the backend's synchronize hands it to the SDK. */
    private void deploy(JSONObject entry) throws Exception {
        // Parses the JSON as a RecordRequest and stores it through the backend provider, as a
        // synchronize would.
        new BackendDeviceProvider(core()).putEntry(RecordRequest.fromJson(entry));
    }

    /** The reader plugin's SE data of file n, as synchronize hands an SE operation (LC_DEPLOY_2) to the core. */
    private void deploySeData(int n) throws Exception {
        // A 16-byte file descriptor for BLE only, with every key a 16-byte value from key().
        JSONObject file = new JSONObject().put("fileName", name(n)).put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", false))
                .put("keyDeriveInfo", key(4)).put("data", key(16));
        for (String key : new String[] {"keyK2ROHash", "keyK2RWHash", "keyK2WOHash", "keyK2EHash", "keyRO", "keyRW", "keyWO"}) {
            file.put(key, key(16));
        }
        JSONObject operation = new JSONObject().put("operation", "LC_DEPLOY_2").put("apiVersion", 3).put("caller", "LC")
                .put("mainFileName", name(n)).put("fileList", new org.json.JSONArray().put(file));
        // The core answers with JSON; status code 0 means the SE operation was accepted.
        assertEquals(0, new JSONObject(core().getProperty(operation.toString())).getJSONObject("status").getInt("code"));
    }

    private static String key(int length) {
        byte[] key = new byte[length];
        // Every byte equals the length, e.g. key(4) is four bytes of 4, encoded "BAQEBA==".
        Arrays.fill(key, (byte) length);
        return Base64.getEncoder().encodeToString(key);
    }

    private static JSONObject file(int n, String attribute, String value) throws Exception {
        // A deployed entry for target plugin PL1 named by name(n).
        JSONObject file = new JSONObject().put("fileStatus", "deployed").put("metadataVersion", 1).put("targetPlugin", "PL1")
                .put("fileId", name(n));
        // With a null attribute the metadata key is left out entirely, which is why getAllFiles
        // skips it.
        if (attribute != null) {
            file.put("metadata", new JSONObject().put("meta", new org.json.JSONArray().put(new JSONObject()
                    .put("customParamName", attribute).put("value", new JSONObject().put("stringValue", value)))));
        }
        return file;
    }

    /** File n as the backend names a file by its definition id, without a file id. */
    private static JSONObject byDefinition(int n, String attribute, String value) throws Exception {
        JSONObject file = file(n, attribute, value);
        file.remove("fileId");
        // The fileId key is replaced by a definition id with project 7 and name "guest".
        return file.put("fileDefinitionId", new JSONObject().put("projectId", 7).put("fileDefinitionName", "guest"));
    }

    private static JSONObject name(int n) throws Exception {
        // Project 7 plus the Base64 of id(n); deploySeData and file() share it, so SE data and
        // entry refer to the same file.
        return new JSONObject().put("projectId", 7).put("fileId", Base64.getEncoder().encodeToString(id(n)));
    }

    private static byte[] id(int n) {
        // Twelve bytes, all zero except the last, which holds n; e.g. id(1) is eleven zeros then
        // 1, and n above 255 wraps.
        byte[] id = new byte[12];
        id[11] = (byte) n;
        return id;
    }

    private static String hex(int n) {
        // Uses the plugin's own hex conversion, so the string matches the FileId that getAllFiles
        // reports.
        return LockPlugin.toHexString(id(n));
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver sets the static field.
        field.set(null, null);
    }
}
