/*
 * Lists the three stages of a BLE connection, each with a number that toString turns into readable
 * text.
 */
package app.ble.core;

/**
 * States of a BLE connection
 */
public enum ConnectionState
{
    BleConnectionStateConnecting(0),
    BleConnectionStateConnected(1),
    BleConnectionStateDisconnected(2);

    private int value;

    private ConnectionState(int value)
    {
        this.value = value;
    }

    public String toString()
    {
        switch(value) {
        case 0:
            return "BLE State connecting";
        case 1:
            return "BLE State connected";
        case 2:
            return "BLE State disconnected";
        default:
            return "Unknown Status";
        }
    }

}
