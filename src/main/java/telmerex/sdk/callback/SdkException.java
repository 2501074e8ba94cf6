/*
 * An SDK error that passes its status, and optionally a cause, straight to SdkBaseException; the
 * status is the SdkStatus from app.plugin.message, not the api model enum.
 */
package telmerex.sdk.callback;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

public class SdkException extends SdkBaseException {
    public SdkException(SdkStatus status) {
        super(status);
    }

    public SdkException(SdkStatus status, Throwable throwable) {
        super(status, throwable);
    }
}
