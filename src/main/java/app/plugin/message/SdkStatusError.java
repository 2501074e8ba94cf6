package app.plugin.message;

/**
 * 
 * 
 *         Exception which includes detailed SDK status description see
 *         SdkStatus.java
 */
public final class SdkStatusError extends SdkBaseException {

    public SdkStatusError(SdkStatus status) {
        super(status);
    }

    public SdkStatusError(SdkStatus status, Throwable cause) {
        super(status, cause);
    }

}
