package app.storage.manager;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

/**
 * Failure of the storage manager or of the storage below it, carrying an SdkStatus.
 */
public class ManagerException extends SdkBaseException {
    public ManagerException(SdkStatus status) {
        super(status);
    }

    /**
     * Keeps the underlying exception as the cause next to the status.
     */
    public ManagerException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }

    /**
     * The same status as getStatus.
     */
    public SdkStatus getError() {
        return getStatus();
    }
}
