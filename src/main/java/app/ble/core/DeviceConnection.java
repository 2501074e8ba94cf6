/*
 * Pairs a Bluetooth device with a UUID taken from its address; BleConnectionManager checks
 * hasDevice before connecting or disconnecting, and clear nulls both fields.
 */
package app.ble.core;

import android.bluetooth.BluetoothDevice;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * 
 * DeviceConnection
 * 
 * this class holds a Bluetooth device and a uuid derived from its address.
 *
 */
public final class DeviceConnection {
	
	private BluetoothDevice device = null;
	private UUID uuid = null;
	
	static {
		LibraryInitializer.getInstance();
	}
	
	public DeviceConnection(BluetoothDevice device) {
		this.device = device;
		generateUuid();
	}
	
	private void generateUuid() {
		
		if (this.device != null) {
			try {
				// nameUUIDFromBytes builds a name-based UUID, so one address string gives the same
				// UUID under the same default charset; any exception here falls through to a
				// random one.
				this.uuid = UUID.nameUUIDFromBytes(device.getAddress().getBytes(Charset.defaultCharset()));
				return;
			} catch (Exception e) {
				// fall back to a random uuid
			}
		}
		
		// A null device also gets a random UUID, so it differs on each construction.
		this.uuid = UUID.randomUUID();
	}

	public void clear() {
		this.device = null;
		this.uuid = null;
	}

	public final BluetoothDevice getDevice() {
		return this.device;
	}

	public final UUID getUuid() {
		return this.uuid;
	}
	
	public boolean hasDevice() {
		return this.device != null;
	}
	
	@Override
	public String toString() {
		String result = "";

		result += "Bluetooth Device with UUID " + this.uuid;
		
		return result;
	}
}
