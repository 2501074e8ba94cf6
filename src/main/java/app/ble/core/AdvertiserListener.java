package app.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;

/**
 *
 * This interface is implemented by the
 * library when is needed to know the outcome of
 * an advertisement event.
 * 
 */
public interface AdvertiserListener {

	/**
	 * scanRecord holds the raw advertisement bytes of the found device.
	 */
	public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
	
	/**
	 * error is the platform ScanCallback failure code.
	 */
	public void onScanFailed(int error);

	public void onAdvertiseStarted(AdvertiseSettings settingsInEffect);

	/**
	 * error is the platform AdvertiseCallback failure code.
	 */
	public void onAdvertiseFailed(int error);
	
}
