/*
 * Holds the current device connection and, after a disconnect, the UUID of the connection that was
 * closed. Setting or opening a connection clears that UUID, so getUuid is null while a connection
 * is held.
 */
package app.ble.core;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public class DeviceConnectionHolder {

    private UUID uuid;
    private DeviceConnection connection;

    static {
        LibraryInitializer.getInstance();
    }

    public DeviceConnection getConnection() {
        return (connection == null) ? null : connection;
    }

    public void connect(BluetoothDevice device) {
        connection = new DeviceConnection(device);
        uuid = null;
    }

    public void setConnection(DeviceConnection device) {
        this.connection = device;
        uuid = null;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }

        // The UUID is saved before clear so the closed connection can still be identified.
        uuid = connection.getUuid();
        connection.clear();
        connection = null;
    }
}
