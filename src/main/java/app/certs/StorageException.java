/*
 * Storage error type for the cert formats: it wraps an SdkStatus, optionally with a cause, passes
 * both to ManagerException and returns that status unchanged.
 */
package app.certs;

import app.plugin.message.SdkStatus;
import app.storage.manager.ManagerException;

public class StorageException extends ManagerException {
    public StorageException(SdkStatus value) {
        super(value);
    }

    public StorageException(SdkStatus error, Throwable e) {
        super(error, e);
    }

    @Override
    public SdkStatus getError() {
        SdkStatus error = super.getError();
        return error;
    }
}
