package app.util;

/**
 * Byte helpers for the reader's file selection.
 */
public final class DataUtils {

    private DataUtils() {
    }

    /**
     * True when every bit of data is set, that is each byte is 0xFF; null or empty data is not
     * set. A reader marks a part of the file id it leaves open this way.
     */
    public static boolean isSet(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        for (byte b : data) {
            // The cast is needed because b is signed: it is compared with -1, not 255.
            if (b != (byte) 0xFF) {
                return false;
            }
        }
        return true;
    }
}
