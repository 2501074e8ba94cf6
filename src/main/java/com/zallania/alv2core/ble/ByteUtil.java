package com.zallania.alv2core.ble;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers for the key store and the BLE frames. Numbers are big-endian, as the frames'
 * ByteBuffer writes (putShort) and the key blocks are.
 */
public class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {}

    /** Two hex digits per byte; a trailing odd digit is ignored. */
    public static byte[] hexToByte(String hex) {
        // Length / 2 rounds down, so "ABC" gives one byte; a pair that is not hex makes parseInt
        // throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String toHex(byte[] data) {
        return toHex(data, 0, data.length);
    }

    public static String toHex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = offset; i < offset + length; i++) {
            // The 0x0f mask drops the sign bits a negative byte brings into the shift: (byte) 0xA5
            // >> 4 is -6, masked to 10, so the output is "A5".
            sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
        }
        return sb.toString();
    }

    /** The bytes from start (inclusive) to end (exclusive). */
    public static String toHexRange(byte[] data, int start, int end) {
        return toHex(data, start, end - start);
    }

    /** A zero-padded text field: UTF-8 up to the first 0 byte. */
    public static String toText(byte[] data) {
        int length = 0;
        while (length < data.length && data[length] != 0) {
            length++;
        }
        return new String(data, 0, length, StandardCharsets.UTF_8);
    }

    /** For preferences: hex text, read back by decode ("" gives an empty array). */
    public static String encode(byte[] data) {
        return toHex(data);
    }

    public static byte[] decode(String text) {
        return hexToByte(text);
    }

    public static long readUInt(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = offset; i < offset + length; i++) {
            // The 0xff mask keeps each byte unsigned, so {0x01, 0x02} reads as 258. Past 8 bytes,
            // the first bytes shift out of the long.
            value = (value << 8) | (data[i] & 0xff);
        }
        return value;
    }

    /** A signed 32-bit value. */
    public static long readInt32(byte[] data, int offset) {
        // The int cast sign-extends, so FF FF FF FE reads as -2, not 4294967294.
        return (int) readUInt(data, offset, 4);
    }

    public static void writeUInt(byte[] data, int offset, long value, int length) {
        // Filling from the last byte backwards puts the low byte of value at offset + length - 1
        // (big-endian). Bits above length bytes are dropped.
        for (int i = offset + length - 1; i >= offset; i--) {
            data[i] = (byte) value;
            value >>>= 8;
        }
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }
}
