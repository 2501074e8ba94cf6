package app.storage.file;

import app.secure.store.SecureStoreException;

/**
 * A problem has occurred in the {@link Storage}.
 */
public class StorageException extends SecureStoreException {

    /**
     * Extends SecureStoreException, so callers catching that type also catch storage failures.
     */
    public StorageException(String msg) {
        super(msg);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

    public StorageException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
