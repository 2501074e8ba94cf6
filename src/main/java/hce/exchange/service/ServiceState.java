/*
 * Enumerates lifecycle states of an AidService, including enabled and disabled variants while HCE
 * is busy or not ready; toString gives each a readable label.
 */
package hce.exchange.service;

public enum ServiceState {
    ServiceStateInit(0),
    ServiceStateAdded(1),
    ServiceStateEnabled(2),
    ServiceStateEnabled_HCE_busy(3),
    ServiceStateEnabled_HCE_not_ready(4),
    ServiceStateDisabled_HCE_busy(5),
    ServiceStateDisabled(6);

    /**
     * Codes 0 to 6 follow declaration order; AidService compares constants, not codes.
     */
    private int code;
    private ServiceState(int code) {
        this.code = code;
    }

    public String toString() {

        String serviceState = "Unknown State";
        // Every code has a case, so the default label is never produced.
        switch (code) {
            case 0:
                serviceState = "HCE Service State Init";
                break;
            case 1:
                serviceState = "HCE Service State Added";
                break;
            case 2:
                serviceState = "HCE Service State Enabled";
                break;
            case 3:
                serviceState = "HCE Service State Enabled, HCE busy (in connection)";
                break;
            case 4:
                serviceState = "HCE Service State Enabled, HCE is not ready";
                break;
            case 5:
                serviceState = "HCE Service State Disabled, HCE busy (in connection)";
                break;
            case 6:
                serviceState = "HCE Service State Disabled";
                break;
            default:
                break;
        }
        return serviceState;
    }
}
