package app.util;

import android.content.Context;

/**
 * Reads the names of legacy plugin files, which are the hex form of the FileId filename bytes.
 */
public class FileStore {

    private static final int FILENAME_LENGTH = 16;

    /**
     * The context is not needed to read names; the constructor takes it as its callers pass it.
     */
    public FileStore(Context context) {
    }

    /**
     * Returns null for a name that is not the hex form of 16 filename bytes, so that the caller
     * skips it.
     */
    public StoredBlob readBlob(String name) {
        // 32 hex digits stand for 16 bytes; a name of any other length is skipped before parsing.
        if (name == null || name.length() != 2 * FILENAME_LENGTH) {
            return null;
        }
        // Checked here, so a bad digit gives null rather than an exception from hexToBytes.
        for (int i = 0; i < name.length(); i++) {
            if (Character.digit(name.charAt(i), 16) < 0) {
                return null;
            }
        }
        try {
            return new StoredBlob(ByteUtils.hexToBytes(name));
        } catch (Exception e) {
            return null;
        }
    }
}
