package app.message.buffer;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

/**
 * A problem has occurred in the {@link MessageBuffer}.
 */
public class BufferException extends CoreException {

    /**
     * Constructor.
     * @param status status from core
     */
    public BufferException(SdkStatus status) {
        // Carries the core status so callers can pass it on unchanged.
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }

}
