package app.storage.manager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Byte forms of the stored values: numbers big-endian, strings UTF-8, booleans one byte.
 */
public final class Encoding {

    private Encoding() {
    }

    public static byte[] intToBytes(int value) {
        // Always four bytes, big-endian; for example, 258 gives 00 00 01 02.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * Reads the first four bytes; shorter input throws BufferUnderflowException.
     */
    public static int bytesToInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getInt();
    }

    public static byte[] longToBytes(long value) {
        // Always eight bytes, the form bytesToLong reads back.
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    /**
     * Reads the first eight bytes; shorter input throws BufferUnderflowException.
     */
    public static long bytesToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getLong();
    }

    public static byte[] stringToBytes(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytesToString(byte[] bytes) {
        // Bytes that are not valid UTF-8 become replacement characters instead of throwing.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] booleanToBytes(boolean value) {
        // Writes exactly one byte: 1 for true, 0 for false.
        return new byte[]{(byte) (value ? 1 : 0)};
    }

    /**
     * Any non-zero first byte reads as true.
     */
    public static boolean bytesToBoolean(byte[] bytes) {
        // Empty input throws ArrayIndexOutOfBoundsException.
        return bytes[0] != 0;
    }

    /**
     * The UTF-8 bytes of a serialized value.
     */
    public static byte[] encode(String value) {
        return stringToBytes(value);
    }
}
