package app.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.UUID;

/*
 * class StubBleAdapter
 * 
 * This class is not instantiated in the real device but only
 * inside the emulator and provides a number of default values
 * in place of the real Bluetooth adapter.
 */
public final class StubBleAdapter {

    static {
        // Runs LibraryInitializer setup when the class loads.
        LibraryInitializer.getInstance();
    }

    private int state;
	private boolean enabled = false;
	
	/**
	 * state starts at STATE_OFF and nothing here changes it, so the STATE_ON branches below are
	 * never taken as shown.
	 */
	StubBleAdapter() {
		this.state = BluetoothAdapter.STATE_OFF;
		this.enabled = true;
	}
	
	public int getState() {
		return state;
	}

    /**
     * the emulator provides no advertiser
     * @return always null
     */
	public BluetoothLeAdvertiser getAdvertiser() {
		// Both branches leave result null, so this returns null in every state.
		BluetoothLeAdvertiser result = null;
		
		if (getState() == BluetoothAdapter.STATE_ON) {
			if (isAdvertisingSupported()) {
				result = null;
			}
		}
		
		return result;
	}

    /**
     * the emulator provides no scanner
     * @return always null
     */
	public BluetoothLeScanner getScanner() {
		getState();
		return null;
	}

    /**
     * checks whether advertising is supported by this device
     * in the emulator
     * @return true if the adapter in this emulator supports advertising, false otherwise
     */
	public boolean isAdvertisingSupported() {
		// Advertising is reported only while the state is STATE_ON, and then follows the enabled
		// flag.
		boolean result = false;
		
		// simulate a Bluetooth adapter on
		if (this.getState() != BluetoothAdapter.STATE_ON) {
			return result;
		}
		
		result = this.enabled;
		return result;
	}
	
	/***
	 * just trigger a scan
	 */
	@Deprecated
	public boolean startLeScan(LeScanCallback callback) {
		// Passes a null uuid list; the result depends only on whether a callback was given.
		return this.startScan(null, callback);
	}
	
	/**
     * LeScanCallback - placeholder scan callback used by the stub adapter
	 */
	public interface LeScanCallback {

	}
	
	/**
	 * just trigger a scan
	 */
	@Deprecated
	public boolean startScan(UUID[] uuids, LeScanCallback callback) {
		// Returns true for any non-null callback without starting anything.
		return callback != null;
	}
	
	/**
	 * just stop a scan
	 */
	@Deprecated
	public void stopLeScan(LeScanCallback callback) {
    	
    }

}
