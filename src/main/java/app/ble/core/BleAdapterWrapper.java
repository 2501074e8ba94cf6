package app.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * wrappes the standard BluetoothAdapter to the
 * emulator or a real android device.
 *
 * In the case of running under an emulator
 * a few functions have stubs implementation
 * so that the actual native running of the bluetooth
 * api is bypassed
 *
 */
public final class BleAdapterWrapper {

	// two members: one can be a real adapter and the other stubbed
	private BluetoothAdapter adapter;
	/**
	 * Only one of the two fields is ever set, chosen once by useStub, so every method must branch
	 * on useStub before touching either.
	 */
	private StubBleAdapter stubAdapter;
	
	// for emulation
	private final static boolean useStub = BleUtils.isEmulator();
		
	
	/**
	 * On a real device the adapter comes from the manager and may be null; only isBleSupported
	 * checks for that.
	 */
	public BleAdapterWrapper(BluetoothManager manager) {
		// choose
		if (!useStub) {
			this.adapter = manager.getAdapter();
		} else {
			this.stubAdapter = new StubBleAdapter();
		}
	}
	
	
	/**
	 * Returns null below API 21 on a real device, so callers must handle a null advertiser.
	 */
	public BluetoothLeAdvertiser getAdvertiser() {
		if (!useStub) {
			if (Build.VERSION.SDK_INT >= 21) {
				return adapter.getBluetoothLeAdvertiser();
			}
		} else {
			return stubAdapter.getAdvertiser();
		}
		return null;
	}
	
	/**
	 * Returns null below API 21 on a real device, and the stub returns null too.
	 */
	public BluetoothLeScanner getScanner() {
		if (!useStub) {
			if (Build.VERSION.SDK_INT >= 21) {
				return adapter.getBluetoothLeScanner();
			}
		} else {
			return stubAdapter.getScanner();
		}
		return null;
	}
		
	/**
	 * Maps the platform STATE_* integers to BleAdapterState; any other value yields
	 * BleAdapterStateUnknown.
	 */
	public BleAdapterState getBleState() {
		
		int state;
		
		if (useStub) {
			state = stubAdapter.getState();
		} else {
			state = adapter.getState();
		}
		
		BleAdapterState result = BleAdapterState.BleAdapterStateUnknown;
		
		switch (state) {
		case BluetoothAdapter.STATE_ON:
			result = BleAdapterState.BleAdapterStateOn;
			break;
		case BluetoothAdapter.STATE_OFF:
			result = BleAdapterState.BleAdapterStateOff;
			break;
		case BluetoothAdapter.STATE_TURNING_ON:
			result = BleAdapterState.BleAdapterStateTurningOn;
			break;
		case BluetoothAdapter.STATE_TURNING_OFF:
			result = BleAdapterState.BleAdapterStateTurningOff;
			break;
		default:
			break;
		}
		
		return result;
	}
	
	/**
	 * The stub path ignores the callback and passes null, so it always returns false.
	 */
	public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (useStub) {
			return stubAdapter.startLeScan(null);
		}
		return adapter.startLeScan(callback);
	}
	
	public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
		if (useStub) {
			stubAdapter.stopLeScan(null);
		} else {
			adapter.stopLeScan(callback);
		}
	}
	
	/**
	 * Multiple advertisement support is only queried on API 21 and above; older levels report
	 * false.
	 */
	public boolean isAdvertisingSupported() {
		if (useStub) {
			return stubAdapter.isAdvertisingSupported();
		} else {
			if (Build.VERSION.SDK_INT >= 21) {
				return adapter.isMultipleAdvertisementSupported();
			} else {
				return false;
			}
		}
	}

	/**
	 * The system feature flag wins; only when it is absent does the emulator count as supported,
	 * or a real device with a non-null adapter.
	 */
	public boolean isBleSupported(Context context) {
		
		// first check system
		boolean result = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		// then fall back to the stub or the adapter
		if (!result) {
			if (useStub) {
				result = true;
			} else {
				result = adapter != null;
			}
		}
		return result;
	}
}
