package app.ble.core;

/**
 * Exception class for Operation errors
 */
public class BleOperationException extends Exception {
	public BleOperationException(String msg){
		super(msg);
	}
}
