package app.ble;

import app.types.AddressingModeNative;
import app.types.CommInterface;
import app.types.InterfaceState;
import app.db.sync.DbEventListener;

/**
 * Passes library events to the listener and hands transport requests to the controller.
 */
public class BleFacade {
    private BleController controller;
    /**
     * Events are dropped without error when this is null.
     */
    private DbEventListener statusListener;

    public BleFacade(DbEventListener events, BleController ble) {
        this.statusListener = events;
        this.controller = ble;
    }

    /**
     * Returns "peripheral", "central" or "Unknown".
     */
    public String getMode() {
        return this.controller.getModeName();
    }

    // Notifies status only for the provided interface source.
    public void notifyStatus(CommInterface source, InterfaceState status) {
        // Only state changes are forwarded to the listener.
        if (null != this.statusListener) {
            this.statusListener.onStateChanged(source, status);
        }
    }

    // Forwards start event for application id.
    public void onStart(long appId, AddressingModeNative addressingMode, CommInterface source) {
        // A start event is passed on as onRecordUpdated.
        if (null != this.statusListener) {
            this.statusListener.onRecordUpdated(appId, addressingMode, source);
        }
    }

    // Forwards stop event for application id.
    public void onStop(long appId, AddressingModeNative addressingMode, CommInterface source) {
        // A stop event is passed on as onRecordInserted.
        if (null != this.statusListener) {
            this.statusListener.onRecordInserted(appId, addressingMode, source);
        }
    }

    // Receives service from interface source.
    public boolean receive(long appId, AddressingModeNative mode, CommInterface source) {
        // False when the interface is not ready.
        return this.controller.receive(appId, mode, source);
    }

    // Writes data to interface source.
    public boolean write(long appId, AddressingModeNative mode, CommInterface source) {
        // Forwarded to the controller, which removes the service.
        return this.controller.write(appId, mode, source);
    }

    // Reads data from interface source.
    public boolean read(long appId, AddressingModeNative mode, CommInterface source) {
        // Same readiness and exception rules as canTransmit.
        return this.controller.readData(appId, mode, source);
    }

    // Configures timeout for interface source.
    public boolean setTimeout(int timeout) {
        // The value is passed to the controller as an RSSI threshold.
        return this.controller.setTimeout(timeout);
    }

    // Checks if interface source can transmit.
    public boolean canTransmit(long appId, AddressingModeNative mode, CommInterface source) {
        return this.controller.canTransmit(appId, mode, source);
    }

    // Checks if interface source is ready for operation.
    public boolean isReady(CommInterface source) {
        return this.controller.isReady(source);
    }

    // Switches the BLE mode.
    public boolean setMode(String mode) {
        // Accepts only "peripheral" or "central".
        return this.controller.setMode(mode);
    }

    // Sets power level and returns the result.
    public boolean setPowerLevel(String level) {
        // Case is ignored; accepts high, medium, low or ultralow.
        return this.controller.setPowerLevel(level);
    }

    // Releases controller resources.
    public void release() {
        this.controller.release();
    }

    /**
     * The value is the controller's RSSI reading.
     */
    public int getMaxPayload() {
        return this.controller.getMaxPayload();
    }
}
