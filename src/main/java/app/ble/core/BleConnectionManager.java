package app.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 
 * BleConnectionManager
 * this class manages the GATT side of the work
 * 
 * 1) advertise services or scan for services using a BleDriver object
 * 2) connect / disconnect
 */
public final class BleConnectionManager implements AdvertiserListener {

	/**
	 * Receives every state change through forceState or setState.
	 */
	private BleManager stateListener;
	private DeviceConnectionHolder deviceHolder;
	
	// connection controller
	private ConnectionController connection;
	// Bluetooth adpater wrapper
	private BleAdapterWrapper adapter;

	// basic driver
	private final BleDriver driver;
	
	static {
		LibraryInitializer.getInstance();
	}
	
	// mode: master or slave
	private BleLibMode mode;
	// power mode
	private BlePowerLevel advertiseConfig;

	/**
	 * Scan results with a weaker RSSI than this, in dBm, are skipped and the scan is restarted.
	 */
	private int rssiThreshold;
	
	/**
	 * constructor for the connection manager: it mainly initializes the constructor
	 * params.
	 * @param stateListener
	 * @param deviceHolder
	 * @param adapter
	 * @param connection
	 */
	public BleConnectionManager(BleManager stateListener,
			DeviceConnectionHolder deviceHolder, BleAdapterWrapper adapter,
			ConnectionController connection, BleLibMode initialMode,
			BlePowerLevel advertiseConfig) {
		super();
		this.adapter = adapter;
		// Default threshold: a device at -75 dBm is ignored, one at -65 dBm triggers a connection.
		this.rssiThreshold = -70;
		this.connection = connection;
		this.stateListener = stateListener;
		this.deviceHolder = deviceHolder;
		this.mode = initialMode;
		this.advertiseConfig = advertiseConfig;
		
		// Bluetooth Central and scanning
		if (Build.VERSION.SDK_INT >= 21) {
			// The driver is fixed by the API level at construction; below 21, advertise and
			// stopAdvertising throw UnsupportedOperationException.
			this.driver = new ModernBleDriver(this.adapter, this);
		} else {
			this.driver = new LegacyBleDriver(this.adapter, this);
		}
	}

	/**
	 * starts advertising of a list of Uuids
	 * @param uuids
	 * @throws BleException
	 */
	private boolean advertiseUuids(ArrayList<UUID> uuids) throws BleException {
		
		boolean result = false;

		try {
			// Wraps the legacy driver's UnsupportedOperationException so callers only handle
			// BleException.
			result = this.driver.advertise(uuids, this.advertiseConfig);
		} catch (UnsupportedOperationException e) {
			throw new BleException(e);
		}
		
		return result;
	}

	/**
	 * connects to a given device
	 * @return
	 */
	private boolean connectDevice() {
		
		boolean result = false;
		
		// Assumes the holder always has a connection object; disconnect checks for null but this
		// does not.
		DeviceConnection connection = this.deviceHolder.getConnection();
		// operations requires a working and valid device
		if (!connection.hasDevice()) {
			return result;
		}
		// operations require a working and available connection controller
		if (!this.connection.hasEnabledService()) {
			return result;
		}
		try {
			result = this.connection.connect(connection);
		} catch (AttException e) {
			try {
				this.stateListener.forceState(BleState.BleStateDisconnected);
			} catch (BleException innerException) {
				this.stateListener.setState(BleState.BleStateErrorGeneral);
			}
		}
		
		return result;
	}
	
	/**
	 * scans for a series of Uuids
	 * @param uuids
	 * @throws BleException
	 */
	private boolean scanDevices(ArrayList<UUID> uuids) throws BleException {
		boolean result = false;

		// Any failure to start becomes the general error state, not an exception.
		result = driver.startScan(uuids);

		this.stateListener.forceState(result ? BleState.BleStateScanning: BleState.BleStateErrorGeneral);
		
		return result;
	}


	public int getRssiThreshold() {
		return rssiThreshold;
	}

	public void setRssiThreshold(int rssiThreshold) {
		this.rssiThreshold = rssiThreshold;
	}

	/**
	 * starts the Bluetooth engine
	 * @param uuids
	 * @return
	 * @throws BleException
	 */
	public boolean start(ArrayList<UUID> uuids) throws BleException {
		
		boolean result = false;
		
		// Master mode stops any running scan first so startScan does not clash with an active one.
		switch (this.mode) {
		case BleLibModeMaster:
			// scan
			this.stopScanningMode();
			result = this.scanDevices(uuids);
			break;
		case BleLibModeSlave:
			// advertise
			result = this.advertiseUuids(uuids);
			break;
		default:
			break;
		}
		
		return result;
	}
	


	
	/**
	 * Changing the mode does not stop what is running; call stopActiveMode before switching or the
	 * old activity keeps going.
	 */
	public void setMode(BleLibMode mode) {
		this.mode = mode;
	}

	
	private void stopAdvertisingMode() {
		this.driver.stopAdvertising();
	}
	
	private void stopScanningMode() {
		this.driver.stopScanning();
	}

	public void setAdvertiseConfig(BlePowerLevel advertiseConfig) {
		this.advertiseConfig = advertiseConfig;
	}
	
	public void stop() {
		this.stopActiveMode();
	}

	public void stopActiveMode() {
		// stop only active mode
		switch (this.mode) {
		case BleLibModeSlave:
			this.stopAdvertisingMode();
			break;
		case BleLibModeMaster:
			this.stopScanningMode();
			break;
		default:
			break;
		}
	}

	public void stopScanIfMaster() {
		if (mode == BleLibMode.BleLibModeMaster) {
			this.stopScanningMode();
		}
	}

	@Override
	public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {

		// Ignores found devices while a connection attempt is already under way, so one scan burst
		// does not trigger several connects.
		if (connection.isServerOpen()) {
			try {
				BleState state = stateListener.getState();
				if (state == BleState.BleStateConnecting) {
					return;
				}
			} catch (BleException e) {
			}
			
			// A weak signal restarts the scan rather than just skipping the result.
			if (rssi < rssiThreshold) {
				this.driver.restartScan();
				return;
			}
			
			// stop scanning
			this.driver.stopScanning();
			
			// connect automatically
			try {
				// The state moves to Connecting before the connect, so later results are dropped
				// above; if the transition is refused, no connection is tried.
				stateListener.forceState(BleState.BleStateConnecting);
			} catch (BleException e1) {
				return;
			}
			this.deviceHolder.connect(device);
			
			this.connectDevice();
		}
		
	}


	@Override
	public void onAdvertiseStarted(AdvertiseSettings settingsInEffect) {
		try {
			stateListener.forceState(BleState.BleStateAdvertising);
		} catch (BleException e) {
			stateListener.setState(BleState.BleStateErrorGeneral);
		}
	}


	/**
	 * Any failure becomes an AttException, and the controller is released even when disconnect
	 * throws.
	 */
	public void disconnect() throws AttException {
		
		try {
			DeviceConnection conn = deviceHolder.getConnection();
			if (conn != null) {
				// only if the bluetooth connection is actually established
				if (conn.hasDevice()) {
					
					connection.disconnect();
					
				}
			} 
		} catch (Exception e) {
			
			throw new AttException(e);
			
		} finally {
			// in any case, release this connection controller
			connection.closeServer();
			// here we do not force state. it has to be done by others.
		}
		
		return;
		
	}


	@Override
	public void onScanFailed(int errorCode) {
		try {
			// A scan that is already running counts as scanning, not as a failure.
			if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
				// scanning process
				stateListener.forceState(BleState.BleStateScanning);
			} else {
				stateListener.setState(BleState.BleStateErrorGeneral);
			}
		} catch (BleException e) {
			stateListener.setState(BleState.BleStateErrorGeneral);
		}
	}


	@Override
	public void onAdvertiseFailed(int errorCode) {
		
		try {
			// Already started, too many advertisers and codes above FEATURE_UNSUPPORTED are
			// treated as advertising; this must match the driver's onStartFailure.
			if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ||
				errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS ||
				errorCode > AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
				// advertise process
				stateListener.forceState(BleState.BleStateAdvertising);
			} else {
				stateListener.setState(BleState.BleStateErrorGeneral);
			}
		} catch (BleException e) {
			stateListener.setState(BleState.BleStateErrorGeneral);
		}
	}


	
}
