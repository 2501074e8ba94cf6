/*
 * Message-only subclass of BleException; it offers no constructor taking a cause.
 */
package app.ble.core;

public class BleWriteException extends BleException {

	public BleWriteException(String msg) {
		super(msg);
	}
}
