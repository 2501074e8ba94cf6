package app.common.error;

import android.util.Base64;
import android.util.Log;

import app.plugin.message.SdkStatus;
import app.plugin.message.StatusReason;
import telmerex.sdk.callback.SdkException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Static helpers of the SDK core: error statuses, byte and Base64 conversions, hashing, logging.
 */
public final class CoreUtils {

    private CoreUtils() {
    }

    /**
     * A CORE_ERROR status whose reason carries the result code and the message.
     */
    public static SdkStatus createError(ResultCode resultCode, String message) {
        return new SdkStatus(SdkStatus.ErrorCode.CORE_ERROR, new StatusReason(resultCode.getCode(), message));
    }

    /**
     * As createError, with the cause's text appended to the message.
     */
    public static SdkStatus createErrorWithCause(ResultCode resultCode, String message, Throwable cause) {
        String text = message;
        if (cause != null) {
            // Appends the cause's toString, class name and message, e.g. "Base64 decoding failed
            // (cause: java.lang.IllegalArgumentException: bad base-64)".
            text = message + " (cause: " + cause + ")";
        }
        return createError(resultCode, text);
    }

    public static byte[] decodeBase64(String value) throws SdkException {
        try {
            // Any failure, including a null or malformed value, becomes an SdkException with
            // GENERAL_ERROR.
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SdkException(createErrorWithCause(ResultCode.GENERAL_ERROR, "Base64 decoding failed", e), e);
        }
    }

    public static String encodeBase64(byte[] data) throws SdkException {
        try {
            // NO_WRAP gives one line with no line breaks.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SdkException(createErrorWithCause(ResultCode.GENERAL_ERROR, "Base64 encoding failed", e), e);
        }
    }

    /**
     * A dotted version or address such as "2.4.4.0": one byte per part, Base64 encoded.
     */
    public static String ipToBase64(String dotted) throws SdkException {
        try {
            String[] parts = dotted.split("\\.");
            byte[] bytes = new byte[parts.length];
            for (int i = 0; i < parts.length; i++) {
                // The cast keeps only the low 8 bits, so 256 becomes 00 and -1 becomes FF without
                // an error.
                bytes[i] = (byte) Integer.parseInt(parts[i].trim());
            }
            return encodeBase64(bytes);
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException(createErrorWithCause(ResultCode.WRONG_PARAMETER, "Invalid dotted value " + dotted, e), e);
        }
    }

    /**
     * Big-endian, 4 bytes.
     */
    public static byte[] intToBytes(int value) {
        // Unsigned shifts: 0x01020304 gives 01 02 03 04, and -1 gives FF FF FF FF.
        return new byte[] {
                (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value
        };
    }

    /**
     * Big-endian, 8 bytes.
     */
    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        // Fills from the last byte: 258 gives six zero bytes, then 01 02.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>>= 8;
        }
        return bytes;
    }

    /**
     * The low 4 bytes of the value, big-endian.
     */
    public static byte[] longLowToBytes(long value) {
        // The high 32 bits are dropped: 0x100000002L gives 00 00 00 02.
        return intToBytes((int) value);
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so a missing algorithm is unchecked rather
            // than a declared failure.
            throw new IllegalStateException(e);
        }
    }

    public static byte[] toUtf8Bytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Upper-case hex, two digits per byte; null gives an empty string.
     */
    public static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // A negative byte still gives two digits: (byte) 0x8F gives "8F".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * An X.509 certificate from its PEM (or DER) text; null if the text holds none.
     */
    public static Certificate parseCertificate(String certificate) {
        if (certificate == null) {
            return null;
        }
        try {
            // The text is Base64-decoded with DEFAULT, which accepts line breaks, before parsing.
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // the stored certificates are Base64 DER
            return factory.generateCertificate(new ByteArrayInputStream(Base64.decode(certificate, Base64.DEFAULT)));
        } catch (CertificateException | IllegalArgumentException e) {
            // A failure is only logged at debug level, so callers must handle the null.
            Log.d("CoreUtils", "Certificate could not be parsed: " + e.getMessage());
            return null;
        }
    }
}
