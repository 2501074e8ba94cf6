/*
 * Wraps an OperationResult in a checked exception whose message is a fixed prefix followed by the
 * result's text.
 */
package mobile.sdk.api.exception;

import telmerex.sdk.api.model.OperationResult;

public class MobileSdkException extends Exception {
    public MobileSdkException(OperationResult status) {
        super("Nexora Mobile Sdk Exception: " + status);
    }
}
