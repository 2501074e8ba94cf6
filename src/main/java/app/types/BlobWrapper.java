package app.types;

/**
 * Which package is used to wrap a blob
 */
public enum BlobWrapper {
    PLAIN(0), // blob sent directly w/o any package
    ENCRYPTED_MACED_FILE_KEYS(1);

    /**
     * Constants are told apart only by name and ordinal; the number passed in is not stored.
     */
    BlobWrapper(int value) {
    }
}
