/*
 * Holds the value of one GATT characteristic in two byte buffers of fixed capacity, together with
 * the BluetoothGattCharacteristic built from the access mode. Incoming data goes into the write
 * buffer with write, and commit swaps the two buffers so the staged value becomes what readFrom
 * and getBytes return. Two buffers count as equal when their characteristic and service UUIDs
 * match.
 */
package app.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

final class CharacteristicBuffer {
	private byte[] readBuffer, writeBuffer;
	private BluetoothGattCharacteristic characteristic;
	private int readLength;
    private int capacity;
    private int writeLength;
    private UUID uuid;
	private UUID serviceUuid;

	static {
		LibraryInitializer.getInstance();
	}

	public CharacteristicBuffer(int capacity, UUID uuid, UUID serviceUuid, BleAccess accessMode) throws BleException {
		this.uuid = uuid;
		this.capacity = capacity;
		this.serviceUuid = serviceUuid;
		// Capacity is capped at 250 bytes; the fields above are already set when this throws.
		if (capacity > 250) {
			throw new BleException("Capacity higher than 250 byte");
		}
		readBuffer = new byte[capacity];
		writeBuffer = new byte[capacity];
		readLength = 0;
		writeLength = 0;

		int propertyTypes, propertyFlags;
		// Each access mode sets the matching permission and property bits together; read-write ORs
		// both pairs, and NotSet is refused.
		switch (accessMode) {

			case BleAccessNotSet:
				throw new BleException("Error during BluetoothCharacteristic init, set Access condition.");
			case BleAccessReadOnly:
				propertyFlags = BluetoothGattCharacteristic.PERMISSION_READ;
				propertyTypes = BluetoothGattCharacteristic.PROPERTY_READ;
				break;
			case BleAccessWriteOnly:
				propertyFlags = BluetoothGattCharacteristic.PERMISSION_WRITE;
				propertyTypes = BluetoothGattCharacteristic.PROPERTY_WRITE;
				break;
			case BleAccessReadWrite:
				propertyFlags = BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE;
				propertyTypes = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
				break;
			default:
				throw new BleException("Error during BluetoothCharacteristic init");
		}
        try {
            characteristic = new BluetoothGattCharacteristic(this.uuid, propertyTypes, propertyFlags);
        } catch (Exception e) {
            throw new BleException("Error during BluetoothCharacteristic init", e);
        }
	}

    public void reset() {
		Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
    	writeLength = 0;
		Arrays.fill(readBuffer, 0, readLength, (byte)0);
    	readLength = 0;
    }

    public void write(byte[] value, int offset) {
		// An offset equal to capacity is allowed and copies nothing; any larger offset, or a null
		// value, is ignored.
		if (value == null || offset < 0 || offset > capacity) {
			return;
		}
		// Data past the end is cut off: with capacity 20, offset 15 and 10 bytes, count is 5 and
		// writeLength becomes at least 20.
		int count = Math.min(value.length, capacity - offset);
		System.arraycopy(value, 0, writeBuffer, offset, count);
		writeLength = Math.max(writeLength, offset + count);
	}

	public byte[] readFrom(int offset) {
		// An offset equal to readLength gives an empty array, as does any offset outside
		// 0..readLength.
		if (offset < 0 || offset > readLength) {
			return new byte[0];
		} else {
			return Arrays.copyOfRange(readBuffer, offset, readLength);
		}
    }

    public void clearWriteBuffer() {
		Arrays.fill(writeBuffer, 0, writeLength, (byte)0);
        writeLength = 0;
    }

    public int getCapacity() {
        return capacity;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CharacteristicBuffer)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        final CharacteristicBuffer c = (CharacteristicBuffer) other;
        // Identity is the characteristic UUID together with the service UUID; capacity and
        // contents are ignored.
        if (!c.uuid.equals(this.uuid)) {
            return false;
        }
		if (!c.serviceUuid.equals(this.serviceUuid)) {
			return false;
		}
        return true;
    }

    public final BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    public byte[] getBytes() {
		return Arrays.copyOfRange(readBuffer, 0, readLength);
    }

    public int getReadLength() {
        return readLength;
    }

    @Override
    public int hashCode() {
        int c = 0,d = 0;
        if(uuid!=null){
            c = uuid.hashCode();
        }
		if(serviceUuid!=null){
			d = serviceUuid.hashCode();
		}
        int hash = 1;
		// Same fields as equals, combined as (181 + c) * 181 + d, with a null UUID counting as 0.
		hash = hash * 181 + c;
		hash = hash * 181 + d;
        return hash;
    }

    public final UUID getUuid() {
        return characteristic.getUuid();
    }

	public void commit() {
		// The staged write becomes readable; readLength takes the staged length, and writeLength
		// is then reset to 0 for the next value.
		readLength = writeLength;
		byte[] temp = readBuffer;
		readBuffer = writeBuffer;
		writeBuffer = temp;
		clearWriteBuffer();
	}

	@Override
	public String toString() {
		String ret = "Bluetooth Characteristic with UUID " + characteristic.getUuid() + " and " + capacity + " Bytes";
		return ret;
	}

}
