/*
 * Starts SdkController with Bluetooth enabled and the GATT server shadowed, then activates BLE and
 * deactivates it again. After each step it checks getChannel and isAuthenticated for BLE. Each
 * step only takes effect once the main looper has run, so every action is followed by idle before
 * the asserts.
 */
package app.transport.channel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import app.ble.core.ShadowGattServer;
import app.common.error.SdkController;
import app.config.AddressingMode;
import app.config.ConnectionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The per-interface state SdkController keeps in its ChannelStateManager, as the transports
 * of the PluginWrapper it builds report it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServer.class)
public class ChannelStateManagerTest {

    private static final long APP_ID = 1234;

    @Test
    public void bleIsActiveAfterActivationAndInactiveAfterDeactivation() throws Exception {
        // Bluetooth is switched on in the shadow adapter before the SDK starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SdkController core = new SdkController();
        core.initialize(RuntimeEnvironment.getApplication());
        core.finish();
        core.logEvent(APP_ID, "user", "secret", "https://127.0.0.1:9/");
        core.configureDeviceId();
        // Runs the work that start and configureDeviceId queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.getChannel().getBle());
        // BLE is reported as supported but is not yet active.
        assertFalse(core.isAuthenticated(ConnectionType.BLE));

        core.authenticate(ConnectionType.BLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(core.isAuthenticated(ConnectionType.BLE));

        // As ChannelStateManager removes an id.
        core.waitForResponse(APP_ID, AddressingMode.MobileAppIdMode, ConnectionType.BLE);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(core.isAuthenticated(ConnectionType.BLE));
    }
}
