package app.plugin.message;

/**
 * 
 * 
 *         Base Exception which includes detailed SDK status description
 *         see SdkStatus.java
 */
public abstract class SdkBaseException extends Exception {

    /**
     * Can be null if a caller passes null; nothing checks it.
     */
    private SdkStatus status;

    public SdkBaseException(SdkStatus status) {
        this.status = status;

    }

    public SdkBaseException(SdkStatus status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public SdkStatus getStatus() {
        return status;
    }

}
