/*
 * The two data transmission modes, each with a fixed integer code returned by getValue.
 */
package telmerex.sdk.api.model;

public enum FileKeyMode {
    PLAIN(0),
    ENCRYPTED_MACED_FILE_KEYS(1);

    private int mValue;

    FileKeyMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
