package app.mobile.model;

/**
 * Operating system as the backend receives it (its int value).
 */
public enum OsType {
    /**
     * The backend receives these ints, so changing one changes the value sent.
     */
    NONE(0),
    ANDROID(1),
    IOS(2);

    private final int value;

    OsType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
