package app.common.error;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

/**
 * Checked base of the SDK core's failures; carries the SdkStatus that explains them.
 */
public class CoreException extends SdkBaseException {

    public CoreException(SdkStatus status) {
        super(status);
    }

    public CoreException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }

    /**
     * Returns the same status as getStatus().
     */
    public SdkStatus getError() {
        return getStatus();
    }
}
