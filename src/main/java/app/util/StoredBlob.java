package app.util;

/**
 * The id bytes a legacy file name stands for.
 */
public class StoredBlob {

    private final byte[] bytes;

    public StoredBlob(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The 16 filename bytes of the FileId: project id followed by the 12-byte file id.
     */
    public byte[] getBytes() {
        // A copy, so callers cannot change the stored bytes.
        return bytes.clone();
    }
}
