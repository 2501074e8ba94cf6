package app.ble.core;

import android.annotation.TargetApi;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 
 * ModernBleDriver
 * the {@link BleDriver} interface allows to drive the advertise and scanning
 * process of the Bluetooth API.
 * Different classes provide different implementation depending on the
 * actual ApiLevel installed in the device.
 * Generally, the ModernBleDriver provides an implementation for the android API 21 (Lollipop)
 * and the LegacyBleDriver for api levels below 21.
 *
 */
@TargetApi(21)
public class ModernBleDriver implements BleDriver {

	private boolean scanning = false;
	private boolean advertising = false;
	
	// advertise uuids
	private ArrayList<UUID> advertiseUuids;
	// scan uuids
	private ArrayList<UUID> scanUuids; 
	
	// the LeScanCallback handling object
	private ScanCallback scanCallback = null;
	// the AdvertiseCallback handling object
	private AdvertiseCallback advertiseCallback = null;
	// the adapter
	private final BleAdapterWrapper adapter;
	private final AdvertiserListener listener;
	
	static {
		LibraryInitializer.getInstance();
	}
	
	/**
	 * Guards advertising and advertiseStarting, which the advertise callback updates from another
	 * thread.
	 */
	private final Object lock;
	private boolean advertiseStarting;

	public ModernBleDriver(BleAdapterWrapper adapter,
			AdvertiserListener listener) {
		super();
		this.adapter = adapter;
		this.listener = listener;
		this.lock = new Object();
		this.advertiseStarting = false;
		
		// scan callback
		this.scanCallback = new ScanCallback() {

			@Override
			public void onBatchScanResults(List<ScanResult> results) {
				super.onBatchScanResults(results);
			}

			@Override
			public void onScanFailed(int errorCode) {
				super.onScanFailed(errorCode);
				// a scan already running counts as scanning
				if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
					// Keeps stopScanning working when a scan was already running.
					scanning = true;
				} 
				
				if (listener != null) {
					listener.onScanFailed(errorCode);
				}
				
			}

			@Override
			public void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);

				if (listener != null) {
					// A missing scan record is reported as empty bytes.
					ScanRecord record = result.getScanRecord();
					listener.onDeviceFound(result.getDevice(), result.getRssi(), record != null ? record.getBytes() : new byte[0]);
				}
				
			}	
		};
		
		this.advertiseCallback = new AdvertiseCallback() {
			@Override
			public void onStartFailure(int errorCode) {
				super.onStartFailure(errorCode);
				
				// Already started, too many advertisers and codes above FEATURE_UNSUPPORTED leave
				// advertising true so a later stop still runs.
				synchronized (lock) {
					advertiseStarting = false;
					advertising = false;	
					if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
						advertising = true;
					}
					if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
						advertising = true;
					}
					if (errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
						advertising = true;
					}
				}
				
				if (listener == null) { 
					return;
				}
				
				listener.onAdvertiseFailed(errorCode);
			}
			
			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				super.onStartSuccess(settingsInEffect);
				
				synchronized (lock) {
					advertiseStarting = false;
				}

				if (listener != null) {
					listener.onAdvertiseStarted(settingsInEffect);
				}
			}
		};
	}
	
	@Override
	public boolean restartScan() {
		if (scanUuids == null) {
			return false;
		}
		
		this.stopScanning();
		
		return this.startScan(scanUuids);
	}

	@Override
	public boolean stopAdvertising() {
		
		boolean result = false;
		
		// A pending start is stopped like a running advertisement.
		
		// Fetched before the lock, so the flag is cleared even when the advertiser turns out to be
		// null.
		BluetoothLeAdvertiser advertiser = adapter.getAdvertiser();
		synchronized (lock) {
			advertiseStarting = false;
			if (!advertising) {
				return result;
			}
			advertising = false;
		}
	
		if (advertiser == null) {
			return result;
		}
		
		advertiser.stopAdvertising(advertiseCallback);
		
		result = true;
		
		return result;
	}

	@Override
	public boolean stopScanning() {
		
		boolean result = false;
		
		BluetoothLeScanner scanner = adapter.getScanner();
		
		if (scanner == null) {
			return result;
		}
		
		if (!scanning) {
			return result;
		}
		
		scanner.stopScan(scanCallback);
		scanning = false;
		
		result = true;
		
		return result;
	}

	@Override
	public boolean advertise(ArrayList<UUID> uuids, BlePowerLevel powerLevel) {
		
		boolean result = false;
		
		BluetoothLeAdvertiser advertiser = adapter.getAdvertiser();
		
		if (advertiser == null) {
			return result;
		}
		
		// Only one advertisement at a time; a second call while advertising returns false.
		synchronized(lock) {
			if (advertising) {
				return result;
			}
			advertiseStarting = true;
			advertising = true;
		}
		
		
		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
		this.advertiseUuids = uuids;
		
		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
		// low latency, connectable advertising without timeout
		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
		settingsBuilder.setConnectable(true);
		settingsBuilder.setTxPowerLevel(powerLevel.getValue());
		// A timeout of 0 keeps advertising until stopAdvertising is called.
		settingsBuilder.setTimeout(0);
		
		for (UUID uuid : this.advertiseUuids) {
			dataBuilder.addServiceUuid(new ParcelUuid(uuid));
		}
		// action!
		dataBuilder.setIncludeTxPowerLevel(true);
		advertiser.startAdvertising(settingsBuilder.build(), dataBuilder.build(), advertiseCallback);
		
		// The flag was set before the request was sent; a failure callback later corrects it.
		result = true;
		
		return result;
	}

	
	@Override
	public boolean startScan(ArrayList<UUID> uuids) {

		boolean result = false;
		
		// needs it for re-start
		this.scanUuids = uuids;
		
		BluetoothLeScanner scanner = adapter.getScanner();
		
		if (scanner == null) {
			return result;
		}
		
		// setup scan settings
		ScanSettings scanSettings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.setReportDelay(0L)										// avoid delays when scanning. We use the RSSI threshold to discriminate
					.build();
		
		// setup scan filters: only the first uuid is used
		List<ScanFilter> scanFilters = new ArrayList<ScanFilter>(1);
		// Only the first uuid becomes a filter; an empty list scans without filters and reports
		// every device.
		if (!uuids.isEmpty()) {
			ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(scanUuids.get(0))).build();
			scanFilters.add(scanFilter);
		}
		
		// do it
		scanner.startScan(scanFilters, scanSettings, scanCallback);
		
		// we're going well
		scanning = true;
		result = true;
		
		return result;
	}


}
