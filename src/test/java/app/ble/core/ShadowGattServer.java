package app.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Android's Bluetooth stack answers BluetoothGattServer.addService with the callback's
 * onServiceAdded, from one of its own threads; Robolectric's GATT server never calls it.
 */
@Implements(BluetoothGattServer.class)
public class ShadowGattServer extends ShadowBluetoothGattServer {

    /**
     * Volatile, because addService may run on another thread than the test's reads of last().
     */
    private static volatile ShadowGattServer last;

    private volatile int lastStatus;

    @Implementation
    @Override
    protected boolean addService(BluetoothGattService service) {
        // Recorded before adding, so last() names this server even if adding fails.
        last = this;
        boolean added = super.addService(service);
        BluetoothGattServerCallback callback = getGattServerCallback();
        if (added && callback != null) {
            // A new thread, as with the real stack: code under test must not expect onServiceAdded
            // to run inside addService or on the main thread.
            new Thread(() -> callback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)).start();
        }
        return added;
    }

    @Implementation
    @Override
    protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
        // Every status is kept, error statuses included, before the response goes out.
        lastStatus = status;
        return super.sendResponse(device, requestId, status, offset, value);
    }

    /**
     * The status of the last response the app sent to a reader's request.
     */
    public int getLastStatus() {
        return lastStatus;
    }

    /**
     * The services added to this server.
     */
    public List<BluetoothGattService> services() {
        return getServices();
    }

    /**
     * The GATT server a service was last added to, or null.
     */
    public static ShadowGattServer last() {
        return last;
    }

    @Resetter
    public static void reset() {
        // Clears the static between tests, so a test never sees an earlier test's server.
        last = null;
    }
}
