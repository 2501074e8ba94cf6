package hce.exchange.service;

import android.util.Log;

/**
 * Helpers of the HCE library; the byte conversions it shares with the BLE library are in
 * app.ble.core.BleUtils.
 */
public final class HceUtil {

    private HceUtil() {
    }

    /**
     * One byte as two uppercase hex digits, so (byte) 0x01 gives "01".
     */
    public static String toHexByte(byte b) {
        // %X formats a negative byte as its unsigned value, so (byte) 0xFF gives "FF", not "-1".
        return String.format("%02X", b);
    }

    public static void logDebug(String tag, String message) {
        // A null message is logged as the text "null", not passed on as null.
        Log.d(tag, String.valueOf(message));
    }

    public static void logException(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
