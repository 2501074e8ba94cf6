package app.ble.core;

/**
 * Exception thrown when a Bluetooth service is in a state that does not allow the requested
 * operation.
 */
@SuppressWarnings("serial")
public class ServiceWrongStateException extends BleException {

	/**
	 * Thrown by enableService and notifyCharacteristicChanged when the service state rules out the
	 * call.
	 */
	public ServiceWrongStateException(String detailMessage) {
		super(detailMessage);
	}
}
