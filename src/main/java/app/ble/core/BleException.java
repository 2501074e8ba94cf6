/*
 * Base checked exception of the library; AttException and BleWriteException extend it.
 */
package app.ble.core;

public class BleException extends Exception {
	
	public BleException(String msg) {
		super(msg);
	}
	
	public BleException(Throwable cause) {
		super(cause);
	}
	
	public BleException(String msg, Throwable cause) {
		super(msg,cause);
	}

}
