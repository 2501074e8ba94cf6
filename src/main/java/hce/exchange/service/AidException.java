/*
 * Wraps any failure in AidService while building the select command.
 */
package hce.exchange.service;

public class AidException extends AidEncodingException {


    public AidException(Throwable throwable) {
        super(throwable);
    }

}
