/*
 * Storage error type that is also a SecureStoreException, built from a message or a wrapped cause.
 */
package app.db.spec;

import app.secure.store.SecureStoreException;

public class PluginStorageException extends SecureStoreException {
    public PluginStorageException(String str) {
        super(str);
    }

    public PluginStorageException(Throwable thrown) {
        super(thrown);
    }
}
