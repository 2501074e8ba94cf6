/*
 * Wraps ATT failures; only the AttErrorCode constructor stores a code, so getError returns null
 * after the other two.
 */
package app.ble.core;

public class AttException extends BleException {
	
	private AttErrorCode error;
	
	public AttErrorCode getError() {
		return error;
	}
	
	public AttException(String msg) {
		super(msg);
	}
	
	public AttException(Throwable cause) {
		super(cause);
	}
	
	public AttException(AttErrorCode error) {
		super("ATT Error:" + error.toString());
		this.error = error;
	}
}
