package telmerex.sdk.callback;

import app.plugin.message.SdkBaseException;
import mobile.sdk.message.CoreStatus;

/**
 * Carries a CoreStatus to the base class; the second constructor also keeps the underlying cause.
 */
public class SdkException extends SdkBaseException {
    public SdkException(CoreStatus status) {
        super(status);
    }

    public SdkException(CoreStatus status, Throwable throwable) {
        super(status, throwable);
    }
}
