/*
 * Exception carrying an app ErrorCode, thrown when a context queue or the Tag 1 buffer fails.
 */
package app.lc.connection;

import app.types.ErrorCode;

public class ServiceException extends Exception {
    private ErrorCode errorCode;

    public ServiceException(ErrorCode errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
