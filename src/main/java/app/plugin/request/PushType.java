package app.plugin.request;

/**
 * Push service of the push token, stored as its int value.
 */
public enum PushType {
    UNKNOWN(0),
    GCM(1),
    FCM(2);

    private final int value;

    PushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any unknown value gives UNKNOWN.
     */
    public static PushType fromValue(int value) {
        for (PushType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Also reached for an unexpected value such as 7, so UNKNOWN cannot tell a stored 0 from
        // an unexpected value.
        return UNKNOWN;
    }
}
