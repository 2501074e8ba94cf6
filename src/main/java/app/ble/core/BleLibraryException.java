/*
 * A checked exception carrying a message, a cause, or both; each constructor hands its arguments
 * unchanged to Exception.
 */
package app.ble.core;

/**
 * General exception used in this BLE library
 */
@SuppressWarnings("serial")
public class BleLibraryException extends Exception {

	public BleLibraryException(String detailsMessage) {
		super(detailsMessage);
	}
	
	public BleLibraryException(String detailsMessage, Throwable exception) {
		super(detailsMessage, exception);
	}
	
	/**
	 * With only a cause, Exception builds the detail message from the cause's toString(), or
	 * leaves it null when the cause is null.
	 */
	public BleLibraryException(Throwable exception) {
		super(exception);
	}

}
