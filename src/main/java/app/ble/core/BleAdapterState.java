/*
 * Enumerates the BLE adapter's power states, each holding a numeric code (0 for unknown, 10 to 13
 * otherwise), and gives each a readable name.
 */
package app.ble.core;

public enum BleAdapterState {
	BleAdapterStateUnknown(0x00),
	BleAdapterStateOff(10),
	BleAdapterStateTurningOn(11),
	BleAdapterStateOn(12),
	BleAdapterStateTurningOff(13);

	private int value;
	
	private BleAdapterState(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// The label is chosen by the stored code, so every constant maps to one case and the
		// default branch is reached by none of them.
		switch (value) {
		case 0x0000:
			return "BLE Adapter State Unknown";
		case 10:
			return "BLE Adapter State Off";
		case 11:
			return "BLE Adapter Turning On";
		case 12:
			return "BLE Adapter State On";
		case 13:
			return "BLE Adapter Turning Off";
		default:
			return "Unknown Ble Adapter State";
		}
	}
}
