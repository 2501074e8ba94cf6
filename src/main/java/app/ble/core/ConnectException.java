package app.ble.core;

/**
 * exception thrown when the connection process experience an error
 */
public class ConnectException extends BleLibraryException {

	/**
	 * Carries a tag plus the underlying cause.
	 */
	public ConnectException(String tag, Throwable cause) {
		super(tag, cause);
	}
}
