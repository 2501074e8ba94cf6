package app.secure.sdk.core.util;

import app.util.ByteUtils;

import java.util.Arrays;

/**
 * Preconditions of converted files.
 */
public final class Preconditions {

    /**
     * Offset of the data in a version 0 file (after version, type, flags, the RO and RW keys, the
     * derive info and the size).
     */
    private static final int LEGACY_DATA_OFFSET = 42;

    private Preconditions() {
    }

    /**
     * The 16-byte precondition of a version 0 file: the digest of its data, the same value that
     * {@link ByteUtils#digest(byte[])} gives once the converted file's data is rewritten.
     */
    public static byte[] fromLegacyFile(byte[] legacyFile) {
        // Everything after the 42-byte header is data. A 42-byte file has empty data and still
        // gets a digest; a shorter file makes copyOfRange throw.
        byte[] data = Arrays.copyOfRange(legacyFile, LEGACY_DATA_OFFSET, legacyFile.length);
        return ByteUtils.digest(data);
    }
}
