/*
 * Storage-layer failure that carries a message, a cause or both, passed unchanged to
 * SecureStoreException.
 */
package app.storage.sqlite2;

import app.secure.store.SecureStoreException;

public class StorageException extends SecureStoreException {
    public StorageException(String msgToCaller) {
        super(msgToCaller);
    }

    public StorageException(String msgToCaller, Throwable e) {
        super(msgToCaller, e);
    }

    public StorageException(Throwable e) {
        super(e);
    }
}
