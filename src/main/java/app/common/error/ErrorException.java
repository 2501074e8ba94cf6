package app.common.error;

import app.plugin.message.SdkStatus;

/**
 * Failure of a CoreInterface operation: the status plus a message telling what was being done.
 */
public class ErrorException extends CoreException {

    private final String message;

    public ErrorException(SdkStatus status, String message) {
        super(status);
        this.message = message;
    }

    public ErrorException(SdkStatus status, String message, Throwable cause) {
        super(status, cause);
        this.message = message;
    }

    @Override
    public String getMessage() {
        // Returns only the text given here, not one derived from the status; null if null was
        // passed.
        return message;
    }
}
