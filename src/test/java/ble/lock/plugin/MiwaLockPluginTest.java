/*
 * Starts MainActivity under Robolectric and talks to its lock plugin through the engine's
 * DartExecutor the way Dart would: method calls go to METHODS, and each answer comes back as an
 * Envelope. Messages sent on other channels are captured by the listener into events, keyed by
 * channel. The tests cover adding, deleting and expiring keys, the NG status record, the service
 * intents started after the Bluetooth and permission checks, the service's result broadcasts, and
 * the app settings intent.
 */
package ble.lock.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.store.db.NgStatusStore;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.Envelope;
import lock.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MiwaLockPluginTest {

    private static final String METHODS = "miwa_lock_plugin/methods";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Message values per channel, kept in arrival order.
     */
    private final Map<String, List<Object>> events = new HashMap<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Records the Envelope value of each outgoing message under its channel name.
        dart.setListener((channel, message) ->
                events.computeIfAbsent(channel, c -> new ArrayList<>()).add(((Envelope) message).value));
    }

    @Test
    public void keyStoreAddsLoadsAndDeletesKeys() {
        long now = System.currentTimeMillis();
        // Key ids are handed out from 1 in the order keys are added.
        assertEquals(1L, call("addKey", key(28, 48, 48, now + 24 * HOUR)).value);
        assertEquals(2L, call("addKey", key(28, 48, 48, now + 48 * HOUR)).value);
        assertEquals(List.of(1L, 2L), ids());
        assertEquals(true, call("deleteKey", Map.of("keyId", 1)).value);
        // Deleting an id that is already gone returns false, not an error.
        assertEquals(false, call("deleteKey", Map.of("keyId", 1)).value);
        assertEquals(List.of(2L), ids());
        call("deleteAllKeys", null);
        assertEquals(List.of(), ids());
        // A call with no arguments gets the error code "-1".
        assertEquals("-1", call("deleteKey", null).code);
    }

    @Test
    public void ngInfoIsTheStoredRecord() {
        // The result is null until a status record has been parsed.
        assertNull(call("getNgInfo", null).value);
        // The asserts read from this record: 0xAB shows up as the text "AB", lockType 2, sp 3 and
        // battery 1 come back as ints, and room 101 comes back as a long.
        NgStatusStore.getInstance(activity).parse(new byte[] {(byte) 0xAB, 2, 3, 1, 0x32, 0x2C, 0x50, 0, 0, 0, 0, 101, 0, 0, 0, 0});
        Map<?, ?> info = (Map<?, ?>) call("getNgInfo", null).value;
        assertEquals("AB", info.get("error"));
        assertEquals(List.of(2, 3, 1, 101L), List.of(info.get("lockType"), info.get("sp"), info.get("battery"), info.get("room")));
        // dateMillis is the store's own date, so getNgInfo reports that date rather than computing
        // one.
        assertEquals(NgStatusStore.getInstance(activity).getDate().getTime(), info.get("dateMillis"));
    }

    @Test
    public void serviceCallsCheckThenSendIntentsAndResultsComeBack() {
        // Sends listen on each of the three result streams so the plugin has a sink for each; the
        // replies are ignored.
        for (String channel : List.of("bt_request_result", "location_permission_result", "receive_result")) {
            dart.invoke("miwa_lock_plugin/" + channel, "listen", null, reply -> { });
        }
        // With Bluetooth off, startAuth returns false.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, call("startAuth", Map.of("keyId", 7)).value);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Robolectric grants what the manifest requests; taking it off the list denies it.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        String[] requested = info.requestedPermissions;
        // Robolectric grants every permission in this list, so dropping coarse location makes it
        // denied; the original list is put back after the check.
        info.requestedPermissions = Arrays.stream(requested)
                .filter(p -> !p.equals("android.permission.ACCESS_COARSE_LOCATION")).toArray(String[]::new);
        assertEquals(false, call("startAuth", Map.of("keyId", 7)).value);
        info.requestedPermissions = requested;
        // The lock plugin hears the result too, while nothing listens on its own stream.
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.ACCESS_COARSE_LOCATION"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Each of these two streams has received 0 and then 1, in that order.
        assertEquals(List.of(0, 1), events.get("miwa_lock_plugin/bt_request_result"));
        assertEquals(List.of(0, 1), events.get("miwa_lock_plugin/location_permission_result"));
        // Neither refused startAuth call started a service.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        assertEquals(true, call("startAuth", Map.of("keyId", 7)).value);
        Intent auth = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.zallania.alv2core.ble.Alv2Service", auth.getComponent().getClassName());
        assertEquals("action_auth", auth.getAction());
        assertEquals("ALV2_KEY_PLACEHOLDER", auth.getStringExtra("ext_serial"));
        // The key id from the call arguments arrives as a long, alongside fixed threshold and
        // timeout extras.
        assertEquals(List.of(7L, -70, -65, 10000), List.of(auth.getLongExtra("ext_key_id", 0), auth.getIntExtra("ext_rssi_th", 0),
                auth.getIntExtra("ext_common_rssi_th", 0), auth.getIntExtra("ext_scan_timeout", 0)));
        assertEquals(true, call("startReceiving", Map.of("room", 101)).value);
        Intent recv = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("action_recv", recv.getAction());
        // The room is taken from the call arguments and passed as a long extra.
        assertEquals(101L, recv.getLongExtra("ext_recv_room", 0));
        call("stopService", null);
        // Stopping is also sent to the service as a started-service intent, with the stop action.
        assertEquals("action_scan_stop", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        // startReceiving with no arguments gets the error code "-1".
        assertEquals("-1", call("startReceiving", null).code);

        // The service's result broadcasts: auth and key-received results reach Dart, others don't.
        broadcast(100, 0xFA);
        broadcast(102, 0);
        broadcast(101, 5);
        // Types 100 and 101 reach receive_result as "0x" followed by two uppercase hex digits, so
        // 0xFA gives "0xFA" and 5 gives "0x05". Type 102 produces no event.
        assertEquals(List.of("0xFA", "0x05"), events.get("miwa_lock_plugin/receive_result"));
    }

    @Test
    public void showAppSettingOpensTheAppsDetails() {
        call("showAppSetting", null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        // The settings intent targets this app through a "package:" URI.
        assertEquals("package:lock.app", intent.getDataString());
    }

    @Test
    public void keysPastCheckOutByAnHourAreDropped() {
        long now = System.currentTimeMillis();
        call("addKey", key(28, 48, 48, now - 2 * HOUR));
        call("addKey", key(28, 48, 48, now - HOUR / 2));
        call("addKey", key(28, 48, 48, now + 24 * HOUR));
        call("deleteCheckOutOverKeys", null);
        assertEquals(List.of(2L, 3L), ids());
    }

    @Test
    public void addKeyTakesOnly28And48ByteBlocks() {
        long co = System.currentTimeMillis() + HOUR;
        assertEquals(-1L, call("addKey", key(27, 48, 48, co)).value);
        assertEquals(-1L, call("addKey", key(28, 49, 48, co)).value);
        assertEquals(-1L, call("addKey", key(28, 48, 47, co)).value);
        assertEquals(List.of(), ids());
        assertEquals(1L, call("addKey", key(28, 48, 48, co)).value);
    }

    /**
     * The one-element array lets the lambda store the reply. The method returns right after
     * invoke, so it yields null unless the reply arrived before invoke returned.
     */
    private Envelope call(String method, Object arguments) {
        Envelope[] reply = new Envelope[1];
        dart.invoke(METHODS, method, arguments, r -> reply[0] = (Envelope) r);
        return reply[0];
    }

    /**
     * The ids come back in the order loadKeyData lists the keys.
     */
    private List<Object> ids() {
        List<Object> ids = new ArrayList<>();
        for (Object key : (List<?>) call("loadKeyData", null).value) {
            ids.add(((Map<?, ?>) key).get("id"));
        }
        return ids;
    }

    /**
     * Check-in is set 48 hours before check-out, with the room and name held fixed.
     */
    private static Map<String, Object> key(int basic, int ext1, int ext2, long checkOut) {
        return Map.of("basic", "A5".repeat(basic), "ext1", "5A".repeat(ext1), "ext2", "C3".repeat(ext2),
                "name", "Room 101", "room", 101, "checkInMillis", checkOut - 48 * HOUR, "checkOutMillis", checkOut);
    }

    private void broadcast(int type, int result) {
        activity.sendBroadcast(new Intent("com.zallania.miwasppservice.action_notify")
                .putExtra("ext_notify_type", type).putExtra("ext_result", result));
        // Idling lets the registered receiver handle the broadcast before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
