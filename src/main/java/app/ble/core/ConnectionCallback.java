package app.ble.core;

import java.util.UUID;

/**
 *
 * This interface is implemented by the
 * library to get informed about events
 * in the GATT server.
 *
 */
public interface ConnectionCallback {

	/**
	 * Callbacks for GATT server events; the offset on read and write requests is the byte offset
	 * within the characteristic.
	 */
	public void onServiceAdded(BleService service);
	
	public void onServiceRemoved(BleService service);
	
	public void onConnectionStateChanged(ConnectionState connectionState);
	
	public void onServiceChanged(BleService service);
	
	public void onCharacteristicWrite(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);

	/**
	 * Offsets count bytes from the start of the characteristic value, so a first request has
	 * offset 0.
	 */
	public void onCharacteristicRead(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);

	/**
	 * The boolean result reports whether the access is granted.
	 */
	public boolean onCharacteristicRequest(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);

}
