package app.plugin.request;

/**
 * Operating system of the device, stored as its int value.
 */
public enum OsType {
    UNKNOWN(0),
    ANDROID(1),
    IOS(2);

    private final int value;

    OsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any unknown value gives UNKNOWN.
     */
    public static OsType fromValue(int value) {
        for (OsType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        // Also reached for an unexpected value such as 7, so UNKNOWN cannot tell a stored 0 from
        // an unexpected value.
        return UNKNOWN;
    }
}
