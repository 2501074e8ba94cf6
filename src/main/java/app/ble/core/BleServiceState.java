package app.ble.core;

/**
 * This constant defines the state of an added Bluetooth service
 */
public enum BleServiceState {
	
	//Service created, not yet added to the internal list
	ServiceStateInit(0),
	
	//Service added to the internal list
	ServiceStateAdded(1),
	
	//Service added to the Gatt server, still not ready though
	ServiceStateEnabling(2),
	
	//Service enabled on the Gatt server
	ServiceStateEnabled(3),
	
	//Service should be enabled, but Bluetooth or the Gatt server is not ready
	ServiceStateEnabled_BLE_not_ready(4),
	
	//Service disabled
	ServiceStateDisabled(5);
	
	/**
	 * Codes 0 to 5 follow the declaration order and are read only by toString.
	 */
	private int code;
	
	private BleServiceState(int code) {
		this.code = code;
	}
	
	//Send here the value of the current state
	@Override
	public String toString() {
		switch (code) {
			case 0:
				return "BLE Service State Init";
			case 1:
				return "BLE Service State Added";
			case 2:
				return "BLE Service State Enabling";
			case 3:
				return "BLE Service State Enabled";
			case 4:
				return "BLE Service State Enabled, BLE not ready";
			case 5:
				return "BLE Service State Disabled";
			default:
				// Unreachable while every constant carries one of the codes 0 to 5.
				return "Unknown State";
		}
	}
}
