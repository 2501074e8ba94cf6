/*
 * Exception the record store throws, carrying the SdkStatus that explains a failed storage call.
 */
package app.storage.sqlite;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

public class StoreException extends CoreException {
    public StoreException(SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
