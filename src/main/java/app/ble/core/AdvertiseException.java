package app.ble.core;

/**
 * exception thrown when the advertisement process experience an error
 */
public class AdvertiseException extends BleLibraryException {

	/**
	 * Carries a tag plus the underlying cause.
	 */
	public AdvertiseException(String tag, Throwable cause) {
		super(tag, cause);
	}
}
