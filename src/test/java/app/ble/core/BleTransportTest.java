/*
 * Tests the BLE transport end to end. Each test starts a core, brings BLE up with authenticate,
 * and idles the main looper so the activation work runs. It then plays the reader by calling the
 * GATT server's callback directly. exchange writes a request to the write characteristic and
 * returns the answer read back from the read characteristic. The tests check the added and
 * advertised service, the answer to an unknown command, the refusal of requests whose length byte
 * does not match, and the refusal of writes once the service is removed.
 */
package app.ble.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.os.ParcelUuid;

import app.common.error.SdkController;
import app.config.AddressingMode;
import app.config.ConnectionType;

import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The BLE transport as the SDK activates it (SdkController.authenticate, through the PluginWrapper
 * it builds), with a reader on the GATT server's callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGattServer.class)
public class BleTransportTest {

    /**
     * Given to logEvent at setup and used again in waitForResponse, so the id that is removed is
     * the one that was activated.
     */
    private static final long APP_ID = 1234;
    /**
     * Expected UUID of the service the transport adds; WRITE and READ are its two characteristics.
     */
    private static final UUID SERVICE = UUID.fromString("000004d2-0001-1010-8000-e83935499f35");
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    private SdkController core;
    private ShadowGattServer server;
    private BluetoothDevice reader;

    @Before
    public void start() throws Exception {
        // Turns the shadow adapter on before the core starts, so the transport sees Bluetooth
        // enabled when authenticate activates it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        core = new SdkController();
        core.initialize(RuntimeEnvironment.getApplication());
        core.finish();
        core.logEvent(APP_ID, "user", "secret", "https://127.0.0.1:9/");
        core.configureDeviceId();
        core.authenticate(ConnectionType.BLE);
        // Runs the work that activation posted to the main looper, so the service is on the server
        // before last() is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The server the service was last added to; it stays null, and every test then fails, if
        // activation added none.
        server = ShadowGattServer.last();
        reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    }

    /** The reader's write of the request characteristic, then its read of the read characteristic. */
    private byte[] exchange(byte... request) {
        // Request id 1, not a prepared write, response needed, offset 0.
        server.getGattServerCallback().onCharacteristicWriteRequest(reader, 1, characteristic(WRITE), false, true, 0, request);
        // Lets the main looper process the request, so the answer is in place before the read
        // below.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the write's own response, so get(0) below is the read's response.
        server.clearResponses();
        server.getGattServerCallback().onCharacteristicReadRequest(reader, 2, 0, characteristic(READ));
        return server.getResponses().get(0);
    }

    /**
     * Looks only at the first service, so it works only while the service is on the server; get(0)
     * throws once the list is empty.
     */
    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return server.services().get(0).getCharacteristic(uuid);
    }

    @Test
    public void activatedTransportAddsAndAdvertisesTheService() {
        BluetoothGattService service = server.services().get(0);
        assertEquals(SERVICE, service.getUuid());
        assertTrue((service.getCharacteristic(WRITE).getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0);
        assertTrue((service.getCharacteristic(READ).getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0);
        // Advertised: the owner UUID of the slave role (project id 0).
        assertEquals(Collections.singletonList(ParcelUuid.fromString("00000000-0001-1000-8000-e83935499f35")),
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());
    }

    @Test
    public void readerRequestIsAnsweredInTheReadCharacteristic() {
        // Connects the reader before the exchange.
        server.getGattServerCallback().onConnectionStateChange(reader, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // An unknown command gets CommandProcessor's error answer: length 2, the command, 5.
        assertArrayEquals(new byte[] {2, 0x7F, 5}, exchange((byte) 1, (byte) 0x7F));
        // The status of the last response, here the read answer.
        assertEquals(BluetoothGatt.GATT_SUCCESS, server.getLastStatus());
    }

    @Test
    public void requestLongerThanItsLengthByteIsRefused() {
        // Length byte 1 with two bytes after it: the read returns an empty value.
        assertArrayEquals(new byte[0], exchange((byte) 1, (byte) 0x7F, (byte) 0));
        // Length byte 3 with only one byte after it: also refused with an empty value.
        assertArrayEquals(new byte[0], exchange((byte) 3, (byte) 0x7F));
    }

    @Test
    public void writeWhileNoServiceIsEnabledIsRefused() throws Exception {
        // Taken before removal, because characteristic() cannot find it once the server has no
        // services.
        BluetoothGattCharacteristic write = characteristic(WRITE);
        // Deactivated as ChannelStateManager removes an id: the service comes off the server.
        assertTrue(core.waitForResponse(APP_ID, AddressingMode.MobileAppIdMode, ConnectionType.BLE));
        // The characteristic still points to its service, which lets the test check that this
        // service is gone.
        assertFalse(server.services().contains(write.getService()));
        server.getGattServerCallback().onCharacteristicWriteRequest(reader, 3, write, false, true, 0, new byte[] {1, 0x7F});
        // With no service enabled, the write gets the ATT invalid-handle status rather than
        // success.
        assertEquals(AttErrorCode.AttErrorInvalidHandle.getCode(), server.getLastStatus());
        // The reader is also disconnected.
        assertTrue(server.isConnectionCancelled(reader));
    }
}
