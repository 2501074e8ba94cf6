package app.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * LegacyBleDriver
 * the {@link BleDriver} interface allows to drive the advertise and scanning
 * process of the Bluetooth API.
 * Different classes provide different implementation depending on the
 * actual ApiLevel installed in the device.
 * Generally, the ModernBleDriver provides an implementation for the android API 21 (Lollipop)
 * and the LegacyBleDriver for api levels below 21.
 *
 */
public class LegacyBleDriver implements BleDriver, BluetoothAdapter.LeScanCallback {

    // scan mode recorder
	private boolean scanning = false;

    // scanned services
    private ArrayList<UUID> serviceUuids;

    // adapter wrapper
    private final BleAdapterWrapper adapter;

    /**
     * Scan start and stop are posted to the main looper, so the scanning flag changes later than
     * the call that posted them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // advertisement parser
	private final AdvertisingUuidParser parser;

    // connection listener
    private final AdvertiserListener listener;
    
    static {
		LibraryInitializer.getInstance();
	}
	
	public LegacyBleDriver(BleAdapterWrapper adapter, AdvertiserListener listener) {
		this.adapter = adapter;
		this.parser = new AdvertisingUuidParser();
		this.listener = listener;
	}



	@Override
	public boolean restartScan() {
		
		// Without uuids from an earlier startScan there is nothing to restart.
		if (this.serviceUuids == null) {
			return false;
		}
		
		this.stopScanning();
		
		return this.startScan(this.serviceUuids);
	}

	/**
	 * Advertising is not available on this driver; callers in slave mode get an
	 * UnsupportedOperationException.
	 */
	@Override
	public boolean stopAdvertising() {
		
		throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
	}

	@Override
	public boolean stopScanning() {
		
		// failsafe
		if (this.handler == null) {
			return false;
		}
		// in case the scanning is already stopped
		if (!this.scanning) {
			return false;
		}
		this.handler.post(new Runnable() {
 			@Override
			public void run() {
				adapter.stopLeScan(LegacyBleDriver.this);
				scanning = false;
			}
		});
		return true;
	}

	@Override
	public boolean advertise(ArrayList<UUID> serviceUuids, BlePowerLevel advertisePower) {
		
		throw new UnsupportedOperationException("Advertisement not supported for Api level < 21");
	}

	@Override
	public boolean startScan(ArrayList<UUID> serviceUuids) {
		
		// failsafe
		if (this.handler == null) {
			return false;
		}
		// keep the uuids for a restart
		this.serviceUuids = serviceUuids;
		// mark the scan as requested so a stop posted before the start runs is still queued
		this.scanning = true;
		
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.startLeScan(LegacyBleDriver.this);
				scanning = true;
			}
		});
		
		return true;
	}

	/**
	 * The legacy API has no filter, so each result is parsed and only reported when its service
	 * uuid is in the scanned list.
	 */
	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] data) {
		
		// we cannot scan without a valid service uuid
		if (serviceUuids == null) {
			return;
		}
			
		if (parser == null) {
			return;
		}
		
		final AdvertiserListener l = this.listener;
		if (l == null) {
			return;
		}
		
		// parse the adv data
		parser.load(data);
		
		if (!parser.hasUuid()) {
			return;
		}
		
		if (!serviceUuids.contains(parser.getUuid())) {
			return;
		}
		
		// we're good.
		l.onDeviceFound(device, rssi, data);
	}	
}
