/*
 * Exception the file manager throws for each failure, carrying the SdkStatus that getError
 * exposes.
 */
package app.file.manager;

import app.common.error.CoreException;
import app.plugin.message.SdkStatus;

public class FileManagerException extends CoreException {
    public FileManagerException(SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getError() {
        return super.getError();
    }
}
