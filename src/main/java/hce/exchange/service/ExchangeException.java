package hce.exchange.service;

/**
 * Checked exception for NfcConnectivity failures; HceLibrary wraps it in AidEncodingException.
 */
public class ExchangeException extends Exception {

    public ExchangeException(String s) {
        super(s);
    }

    /**
     * Exception(Throwable) takes the cause's toString as its message.
     */
    public ExchangeException(Throwable throwable) {
        super(throwable);
    }
}
