package app.ble.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Utility to obtain the 128-bit UUID from an advertising packet.
 */
public final class AdvertisingUuidParser {
	
	/**
	 * This buffer will save the advertising data
	 */
	private ByteBuffer buffer = null;
	
	/**
	 * AD type 0x07 is the complete list of 128-bit service UUIDs in BLE advertising data.
	 */
	private static final byte AD_TYPE_128_UUID = 0x07;
	private static final byte AD_TYPE_ENDLIST = 0x00;

	/**
	 * Short.MAX_VALUE marks that no UUID record was found.
	 */
	private int uuidStart = Short.MAX_VALUE;
	private int uuidLength = Short.MAX_VALUE;

	public void load(byte[] data) {
		uuidStart = Short.MAX_VALUE;
		buffer = ByteBuffer.allocateDirect(data.length);
		// Multi-byte fields in advertising data are little-endian.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(data);
		buffer.flip();
		scanRecords();
	}

	/**
	 * Obtains the 128-bit UUID found in the advertising data. If none was found then it
	 * returns null
	 * @return The UUID found
	 */
	public final UUID getUuid() {
		if (!hasUuid())
			return null;

		buffer.position(uuidStart);
		long msb = buffer.getLong();
		long lsb = buffer.getLong();

		return new UUID(lsb, msb);
	}

	/**
	 * This will tell if the obtained buffer was enough to find the device's UUID
	 */
	public boolean hasUuid() {
		// Requires a record holding exactly one 16-byte UUID.
		if (uuidStart == Short.MAX_VALUE)
			return false;
		else if (uuidLength != 16)
			return false;

		return buffer != null;
	}

	private void scanRecords() {
		while (buffer.hasRemaining()) {
			// The length byte counts the type byte plus the data. Example: 17 means a type byte
			// plus one 16-byte UUID. A zero length or a length past the end stops the scan.
			int curLength = buffer.get() & 0xFF;

			if (curLength == 0 || curLength > buffer.remaining())
				return;

			byte curTag = buffer.get();

			int nextPos = buffer.position();

			switch (curTag) {
				case AD_TYPE_128_UUID:
					// A later 0x07 record overwrites an earlier one, so the last one wins.
					uuidStart = nextPos;
					uuidLength = curLength - 1;
					break;

				case AD_TYPE_ENDLIST:
					return;
			}

			nextPos += (curLength - 1);

			buffer.position(nextPos);
		}
	}
}
