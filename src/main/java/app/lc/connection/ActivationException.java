package app.lc.connection;

import app.types.ErrorCode;

/**
 * Thrown when the Interface Controller can't perform an operation, for example deactivate interface
 */
public class ActivationException extends Exception {
	/**
	 * Code of the error that has occurred
	 */
	private ErrorCode errorCode;
	/**
	 * Text information about the error
	 */
	private String detail;
	
	/**
	 * Creates an ActivationException with an empty string detail description.
	 * @param errorCode the code of the error to be reported
	 */
	public ActivationException(ErrorCode errorCode) {
		// The detail is never null, so callers can concatenate or compare it without a check.
		super("");
		this.errorCode = errorCode;
		this.detail = "";
	}
	
	/**
	 * Creates an ActivationException with detail description.
	 * @param errorCode the code of the error to be reported
	 * @param detail the description of the error
	 */
	public ActivationException(ErrorCode errorCode, String detail) {
		// The detail doubles as the Throwable message, so getMessage and getDetail return the same
		// text.
		super(detail);
		this.errorCode = errorCode;
		this.detail = detail;
	}
	
	/**
	 * Returns the text with the description of the error
	 * @return the detail
	 */
	public String getDetail() {
		return detail;
	}
	
	/**
	 * Returns the enum with the number code of the error
	 * @return the errorCode
	 */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
