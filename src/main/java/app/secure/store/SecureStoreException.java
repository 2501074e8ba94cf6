/*
 * Checked exception through which SecureStore reports configuration, crypto and storage failures,
 * often wrapping the cause.
 */
package app.secure.store;

public class SecureStoreException extends Exception {

    public SecureStoreException(String message) {
        super(message);
    }

    public SecureStoreException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SecureStoreException(Throwable cause) {
        super(cause);
    }
}
