/*
 * Holds a service id, its mode and a mutable ServiceState, and builds a hex select command string
 * from the id and mode.
 */
package hce.exchange.service;

import app.ble.callback.AidMode;
import app.ble.core.BleUtils;

public class AidService {

    private long serviceId;
    private AidMode mode;
    private ServiceState state;

    public AidService(long serviceId, AidMode mode) {
        this.serviceId = serviceId;
        this.mode = mode;
        this.state = ServiceState.ServiceStateInit;
    }

    public String buildSelectCommand() throws AidException {
        // The mode byte defaults to 0x00; only MobileAppIdMode sets 0x01, so any other mode keeps
        // 0x00.
        int cardMode = 0x00;
        // A null mode makes this switch throw NullPointerException before the try, so it is not
        // wrapped in AidException.
        switch (this.mode) {
            case MobileAppIdMode:
                cardMode = 0x01;
                break;
        }
        try {
            // Joins a fixed hex prefix, the id's bytes as hex, the mode byte as hex and a fixed
            // zero suffix; any exception from the helpers becomes an AidException.
            return "A0000003570007" + BleUtils.bytesToHex(BleUtils.longToBytes(this.serviceId)) + HceUtil.toHexByte((byte) cardMode) + "00000000";
        } catch (Exception e) {
            throw new AidException(e);
        }
    }

    public void setState(ServiceState state) {
        this.state = state;
    }

    public long getServiceId() {
        return this.serviceId;
    }

    public AidMode getMode() {
        return this.mode;
    }

    public ServiceState getState() {
        return this.state;
    }

    public boolean isEnabled() {
        return (this.state == ServiceState.ServiceStateEnabled);
    }

    /**
     * True for either busy state, enabled or disabled, whereas isEnabled is false for
     * ServiceStateEnabled_HCE_busy.
     */
    public boolean isBusy() {
        return (this.state == ServiceState.ServiceStateDisabled_HCE_busy || this.state == ServiceState.ServiceStateEnabled_HCE_busy);
    }

    public boolean isNotReady() {
        return (this.state == ServiceState.ServiceStateEnabled_HCE_not_ready);
    }

    public boolean isDisabledBusy() {
        return (this.state == ServiceState.ServiceStateDisabled_HCE_busy);
    }

    public boolean isEnabledBusy() {
        return (this.state == ServiceState.ServiceStateEnabled_HCE_busy);
    }


}
