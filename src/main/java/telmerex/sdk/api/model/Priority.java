/*
 * Four priority levels from HIGH to ULTRALOW; a lower integer code comes with a higher level.
 */
package telmerex.sdk.api.model;

public enum Priority {

    HIGH(0),
    MEDIUM(1),
    LOW(2),
    ULTRALOW(3);

    private int mValue;

    Priority(int value) {
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
