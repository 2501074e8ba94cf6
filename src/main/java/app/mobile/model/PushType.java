package app.mobile.model;

/**
 * Push service as the backend receives it (its int value); NONE is not sent.
 */
public enum PushType {
    /**
     * The backend receives these ints, so changing one changes the value sent.
     */
    NONE(0),
    GCM(1),
    FCM(2);

    private final int value;

    PushType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
