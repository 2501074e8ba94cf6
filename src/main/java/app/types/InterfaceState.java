/*
 * Lists interface states with int codes 0 to 8, and toString gives each one a label. The last
 * three constants, 6 to 8, are error states.
 */
package app.types;

public enum InterfaceState {
    InterfaceStateUnknown(0),
    InterfaceStateInitDone(1),
    InterfaceStateDisabled(2),
    InterfaceStateEnabled(3),
    InterfaceStateConnected(4),
    InterfaceStateDisconnected(5),
    InterfaceStateErrorNotSupported(6),
    InterfaceStateErrorNotActivated(7),
    InterfaceStateErrorGeneral(8);

    /**
     * No method here exposes it, unlike ErrorCode's getCode; it only drives toString.
     */
    private int code;

    InterfaceState(int code) {
        this.code = code;
    }

    @Override
    public String toString() {

        switch (code) {
            case 0: return "Interface State Unknown";
            case 1: return "Interface State Init Done";
            case 2: return "Interface State Disabled";
            case 3: return "Interface State Enabled";
            case 4: return "Interface State Connected";
            case 5: return "Interface State Disconnected";
            case 6: return "Interface State Error technology not supported";
            case 7: return "Interface State Error technology not activated";
            case 8: return "Interface State Error General";
            // No constant reaches this default, since each of the nine codes has its own case.
            default: return "Unknown Interface State";
        }
    }
}
