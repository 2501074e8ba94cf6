package app.ble.core;

/**
 * Exception class for Connection errors
 */
public class BleConnectException extends BleException {

	public BleConnectException(String msg){
		super(msg);
	}
}
