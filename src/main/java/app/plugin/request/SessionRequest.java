package app.plugin.request;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

/**
 * Exception carrying the SdkStatus that caused it
 */
public class SessionRequest extends CoreException {

    /**
     * Constructor for SessionRequest
     *
     * @param status Status determining the cause of the exception
     */
    public SessionRequest(SdkStatus status) {
        // The status is held by the parent class; this class only narrows the getter's return type
        // to SdkStatus.
        super(status);
    }

    /**
     * Returns the Status of the exception
     *
     * @return SdkStatus
     */
    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
