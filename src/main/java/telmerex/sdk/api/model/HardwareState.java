/*
 * The states a transport's hardware can report, from unknown through activated and deactivated,
 * each with an integer code from 0 to 5.
 */
package telmerex.sdk.api.model;

public enum HardwareState {
    UNKNOWN(0),
    NOT_SUPPORTED(1),
    NOT_HARDWARE_ENABLED(2),
    HARDWARE_ENABLED(3),
    ACTIVATED(4),
    DEACTIVATED(5);

    private int mValue;

    HardwareState(int value) {
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
