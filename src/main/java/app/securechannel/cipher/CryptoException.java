package app.securechannel.cipher;

/**
 * Checked wrapper for the crypto helper's failures, often keeping the library exception as cause.
 */
public final class CryptoException extends Exception {

    /**
     * Create a {@code CryptoException} instance with a message.
     *
     * @param message A message describing the error.
     */
    public CryptoException(String message) {
        super(message);
    }

    /**
     * Create a {@code CryptoException} instance built from a given exception.
     *
     * @param cause An exception causing this CryptoException
     */
    public CryptoException(Throwable cause) {
        super(cause);
    }

    public CryptoException(String message, Throwable e) {
        super(message, e);
    }
}
