/*
 * Exception that carries an SdkStatus, passing it unchanged to the SdkBaseException constructor.
 */
package telmerex.mobile.sdk.core;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

public class SdkRuntimeException extends SdkBaseException {
    public SdkRuntimeException(SdkStatus status) {
        super(status);
    }
}
