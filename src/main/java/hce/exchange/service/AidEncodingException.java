/*
 * Checked exception for HCE failures; HceLibrary throws it for lock timeouts, interrupts and
 * wrapped ExchangeException errors.
 */
package hce.exchange.service;

public class AidEncodingException extends Exception {

    public AidEncodingException(String s) {
        super(s);
    }

    public AidEncodingException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public AidEncodingException(Throwable throwable) {
        super(throwable);
    }
}
