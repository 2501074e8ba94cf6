/*
 * Enumerates HCE lifecycle and error states, each with a numeric code that toString maps to a
 * readable label for logging.
 */
package hce.exchange.service;

public enum HceState {
    HceStateUnknown(0),
    HceStateInit(1),
    HceStateInitDone(2),
    HceStateIdle(3),
    HceStateActive(4),
    HceStateNotActive(5),
    HceStateConnected(6),
    HceStateDisconnected(7),
    HceStateErrorNotSupported(8),
    HceStateErrorGeneral(9);

    /**
     * Codes run 0 to 9 in declaration order, matching the ordinal.
     */
    private int code;
    private HceState(int code) {
        this.code = code;
    }

    /**
     * Switches on code rather than the constant; since every constant's code has a case, the
     * fallback label is never returned.
     */
    public String toString() {

        String hceStatus = "Unknown State";
        switch (code) {
            case 0:
                hceStatus = "HCE State Unknown";
                break;
            case 1:
                hceStatus = "HCE State Init";
                break;
            case 2:
                hceStatus = "HCE State Init Done";
                break;
            case 3:
                hceStatus = "HCE State Idle";
                break;
            case 4:
                hceStatus = "HCE State Active";
                break;
            case 5:
                hceStatus = "HCE State not Active";
                break;
            case 6:
                hceStatus = "HCE State Connected";
                break;
            case 7:
                hceStatus = "HCE State Disconnected";
                break;
            case 8:
                hceStatus = "HCE State Error HCE not supported";
                break;
            case 9:
                hceStatus = "HCE State Error General";
                break;
            default:
                break;
        }
        return hceStatus;
    }

}
