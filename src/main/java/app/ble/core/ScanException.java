package app.ble.core;

/**
 * exception thrown when the scan process experience an error
 */
public class ScanException extends BleLibraryException {

	/**
	 * Carries a tag plus the underlying cause.
	 */
	public ScanException(String tag, Throwable cause) {
		super(tag, cause);
	}
}
