/*
 * Wraps an SdkStatus as a CoreException so device info failures carry the SDK status.
 */
package app.device;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

public class DeviceInfoError
        extends CoreException {
    public DeviceInfoError(SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
