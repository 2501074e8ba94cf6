package app.ble.core;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * BleDriver
 * the bluetooth driver is an interface to something that drives the
 * advertisement and scanning process. Two different drivers exists, one of which
 * targeting the new API level 21 and above (Lollipop) and another one
 * targeting lower API levels.
 * 
 */
public interface BleDriver {

	/**
	 * Every method returns false when the operation could not be issued; restartScan reuses the
	 * uuids from the last startScan.
	 */
	boolean startScan(ArrayList<UUID> deviceUuids);
	
	boolean stopAdvertising();
	
	boolean stopScanning();

	boolean advertise(ArrayList<UUID> uuids, BlePowerLevel advertiseConfig);

	boolean restartScan();
	
}
