/*
 * Checked exception for secure channel operations, offering message, message with cause, and
 * cause-only constructors.
 */
package app.crypto;

/**
 * Exception thrown by secure channel plugin operations.
 */
public final class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
