/*
 * Final SdkBaseException subtype carrying an SdkStatus and, through the second constructor, an
 * underlying cause.
 */
package telmerex.sdk.network;

import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;

public final class ApiException extends SdkBaseException {

    public ApiException(SdkStatus status) {
        super(status);
    }

    public ApiException(final SdkStatus status, final Throwable cause) {
        super(status, cause);
    }
}
