/*
 * Checked exception for secure channel operations, created from a message, a message with a cause,
 * or a cause alone.
 */
package app.transport;

/**
 * Exception thrown by secure channel plugin operations.
 */
public final class SecureChannelException extends Exception {

    public SecureChannelException(String message) {
        super(message);
    }

    public SecureChannelException(String message, Throwable cause) {
        super(message, cause);
    }

    public SecureChannelException(Throwable cause) {
        super(cause);
    }
}
