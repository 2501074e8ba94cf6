package app.util;

/**
 * Checked failure of a {@link ByteUtils} encoding or decoding step.
 */
public class CodecException extends Exception {

    /**
     * Used for absent input, where there is no underlying cause.
     */
    public CodecException(String message) {
        super(message);
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }
}
