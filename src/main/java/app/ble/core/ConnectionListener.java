package app.ble.core;

import java.util.UUID;

/*
 * This interface is implemented by the
 * library to get informed about events
 * in the connection subsystem.
 * This interface is used for main component side
 */
public interface ConnectionListener {

	/**
	 * Callbacks for state, mode, service and request events; onAccessRequest returns whether
	 * access is granted.
	 */
	public void onStateChanged(BleState state);
	
	public void onModeChanged(BleLibMode mode);
	
	public void onServiceAdded(BleService service);
	
	public void onServiceRemoved(BleService service);
	
	public void onWriteRequest(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);

	public void onReadRequest(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);

	public boolean onAccessRequest(BleService srv, CharacteristicBuffer charBuffer, UUID device, int offset);
	
}
