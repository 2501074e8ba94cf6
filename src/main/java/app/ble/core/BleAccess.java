/*
 * Access rights with numeric values 0 to 3; toString maps the stored value to a readable label.
 */
package app.ble.core;

public enum BleAccess {
	BleAccessNotSet(0),
	BleAccessReadOnly(1),
	BleAccessWriteOnly(2),
	BleAccessReadWrite(3);
	
	private int value;

	BleAccess(int value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		String result = "Unknown State";
		// The switch reads the stored integer, so the "Unknown State" fallback applies only to a
		// value outside 0 to 3.
		switch (this.value) {
		case 0:
			result = "BLE Access Not Set" ;
			break;
		case 1:
			result = "BLE Access Read Only" ;
			break;
		case 2:
			result = "BLE Access Write Only" ;
			break;
		case 3:
			result = "BLE Access Read/Write";
			break;
		default:
			break;
		}
		return result;
	}
}
