package app.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Byte helpers of the plugin side: big-endian integer conversions, the CRC and precondition digest
 * of stored files, and the text forms of binary values. The LC JSON fields and the plugin's
 * configuration values (device id, SDK version) carry binary values as Base64 without line wraps,
 * so encode/decode, decodeBytes, fromHex/toHex and toBase64 all use that form; toUtf8Bytes and
 * hexToBytes write and read the hex strings that name legacy plugin files.
 */
public final class ByteUtils {

    /**
     * Length of a precondition digest, the same as the precondition of a converted legacy file.
     */
    private static final int DIGEST_LENGTH = 16;

    private ByteUtils() {
    }

    /**
     * Reads 4 bytes, big-endian, as an unsigned value.
     */
    public static long toUInt32(byte[] data) {
        // The mask turns the sign bit into a value bit, so FF FF FF FF reads as 4294967295, not
        // -1.
        return ((long) toInt32(data)) & 0xFFFFFFFFL;
    }

    /**
     * Reads 2 bytes, big-endian, as an unsigned value.
     */
    public static int toUInt16(byte[] data) {
        // Only the first two bytes are read; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
    }

    /**
     * Reads 4 bytes, big-endian, as a signed value.
     */
    public static int toInt32(byte[] data) {
        // Only the first four bytes are read. The & 0xFF stops sign extension, so 80 00 00 01
        // gives -2147483647.
        return ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    public static byte[] fromUInt16(int value) {
        // Keeps only the low 16 bits; for example, 0x12345 gives 23 45.
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] fromUInt32(long value) {
        // Bits above the low 32 are dropped; 4294967295 gives FF FF FF FF.
        return fromInt32((int) value);
    }

    public static byte[] fromInt32(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * Same as {@link #toInt32(byte[])}.
     */
    public static int bytesToInt(byte[] data) {
        return toInt32(data);
    }

    /**
     * Same as {@link #toInt32(byte[])}.
     */
    public static int readInt(byte[] data) {
        return toInt32(data);
    }

    /**
     * Same as {@link #fromInt32(int)}.
     */
    public static byte[] intToBytes(int value) {
        return fromInt32(value);
    }

    /**
     * 8 bytes, big-endian.
     */
    public static byte[] longToBytes(long value) {
        byte[] out = new byte[8];
        // Fills from the last byte backwards; 258 gives 00 00 00 00 00 00 01 02.
        for (int i = 7; i >= 0; i--) {
            out[i] = (byte) value;
            value >>>= 8;
        }
        return out;
    }

    /**
     * CRC-32 of the data.
     */
    public static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        // The unsigned CRC is cast to int, so values above 0x7FFFFFFF come out negative; toUInt32
        // of its bytes gives back the unsigned value.
        return (int) crc.getValue();
    }

    /**
     * Precondition digest of file data: the first 16 bytes of its SHA-256.
     */
    public static byte[] digest(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the catch only turns the checked
            // exception into an unchecked one.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            // Cut to 16 bytes; another length would no longer match the preconditions of converted
            // legacy files.
            return Arrays.copyOf(hash, DIGEST_LENGTH);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decodes Base64; null when the text is not valid Base64.
     *
     * @throws CodecException when there is no text
     */
    public static byte[] decodeBytes(String value) throws CodecException {
        // Null text throws, but malformed text comes back as null, so callers must handle both.
        if (value == null) {
            throw new CodecException("No value to decode");
        }
        try {
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes Base64.
     */
    public static byte[] decode(String value) throws CodecException {
        if (value == null) {
            throw new CodecException("No value to decode");
        }
        try {
            return Base64.decode(value, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Unlike decodeBytes, malformed text throws, with the decoder's error as the cause.
            throw new CodecException("Invalid Base64 value", e);
        }
    }

    /**
     * Encodes as Base64.
     */
    public static String encode(byte[] data) throws CodecException {
        if (data == null) {
            throw new CodecException("No data to encode");
        }
        // No line breaks, so the text is one line however long the data is.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes the Base64 form of a binary value; an empty text gives an empty array.
     */
    public static byte[] fromHex(String value) throws CodecException {
        return decode(value);
    }

    /**
     * The Base64 form of a binary value, as read back by {@link #fromHex(String)}.
     */
    public static String toHex(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text form of binary details (file names, preconditions) in messages: Base64.
     */
    public static String bytesToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Reads a hex string (two digits per byte).
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        // Odd lengths are refused first, so the loop can always read charAt(i + 1).
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string");
        }
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Both letter cases are accepted, so "AB" and "ab" give the same byte.
            int hi = Character.digit(hex.charAt(i), 16);
            int lo = Character.digit(hex.charAt(i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Invalid hex digit in " + hex);
            }
            // For example, "7f" gives 0x7F and "ff" gives byte -1.
            out[i / 2] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * The hex text of the bytes (two lowercase digits per byte): the name of a legacy plugin file,
     * read back by {@link #hexToBytes(String)}.
     */
    public static String toUtf8Bytes(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops the sign extension of negative bytes, so -1 gives
            // "ff".
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
