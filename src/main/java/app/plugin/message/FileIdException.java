/*
 * Checked exception signalling an invalid FileId, built from a message, a cause, or both.
 */
package app.plugin.message;

/**
 * 
 *         Indicate problems with a FileId
 */

public final class FileIdException extends Exception {

    public FileIdException(String message) {
        super(message);
    }

    public FileIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public FileIdException(Throwable cause) {
        super(cause);
    }

}
