package app.plugin.api;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

/**
 * Exception thrown by connection service operations.
 */
public class ConnectionTask extends SdkBaseException {
    /**
     * Carries only an SdkStatus, so callers read the failure reason from the status.
     */
    public ConnectionTask(SdkStatus status) {
        super(status);
    }
}
