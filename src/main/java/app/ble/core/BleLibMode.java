/*
 * Role of the library: BleConnectionManager.start scans in master mode and advertises in slave
 * mode; toString labels values 0 and 1.
 */
package app.ble.core;

public enum BleLibMode {

	BleLibModeSlave(0),
	BleLibModeMaster(1),
	;
	
	private int value;

	BleLibMode(int value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		String result = "Unknown Ble Lib Mode";
		switch(this.value) {
		case 0:
			result = "BLE Lib Mode Slave";
			break;
		case 1:
			result = "BLE Lib Mode Master";
			break;
		default:
			break;
		}
		return result;
	}
}
