/*
 * Lifecycle states of the BLE engine, each holding an integer from 0 to 18 in declaration order.
 * BleConnectionManager moves between Scanning, Advertising, Connecting, Disconnected and
 * ErrorGeneral through them. toString turns the integer into a label.
 */
package app.ble.core;

public enum BleState {
	BleStateReset(0),
	BleStateTurningOff(1),
	BleStateTurningOffForced(2),
	BleStateWaitForRadio(3),
	BleStateBleAdapterReady(4),
	BleStateInitDone(5),
	BleStateDisabled(6),
	BleStateIdle(7),
	BleStateAdvertising(8),
	BleStateScanning(9),
	BleStateConnecting(10),
	BleStateConnected(11),
	BleStateDisconnecting(12),
	BleStateDisconnected(13),
	BleStateErrorNotActivated(14),
	BleStateErrorNotSupported(15),
	BleStateErrorGattServerNotFound(16),
	BleStateErrorGeneral(17),
	BleStateUnknown(18);
	
	private int value;

	BleState(int value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		
		String result = "Unknown State";
		// Labels are chosen by the stored value, not by the constant, so a new constant needs its
		// own value and a matching case or it prints "Unknown State".
		switch(this.value) {
		case 0:
			result = "Ble State Reset";
			break;
		case 1:
			result = "Ble State Turning off";
			break;
		case 2:
			result = "Ble State Turning off forced";
			break;
		case 3:
			result = "Ble State Wait For Radio";
			break;
		case 4:
			result = "Ble State Ble Adapter Ready";
			break;
		case 5:
			result = "Ble State Init Done";
			break;
		case 6:
			result = "Ble State Disabled";
			break;
		case 7:
			result = "Ble State Idle" ;
			break;
		case 8:
			result = "Ble State Advertising";
			break;
		case 9:
			result = "Ble State Scanning";
			break;
		case 10:
			result = "Ble State Connecting" ;
			break;
		case 11:
			result = "Ble State Connected" ;
			break;
		case 12:
			result = "Ble State Disconnecting" ;
			break;
		case 13:
			result = "Ble State Disconnected" ;
			break;
		case 14:
			result = "Ble State Error Not Activated";
			break;
		case 15:
			result = "Ble State Error Not Supported" ;
			break;
		case 16:
			result = "Ble State Error Gatt Server Not Found";
			break;
		case 17:
			result = "Ble State Error General";
			break;
		case 18:
			result = "Ble State Unknown";
			break;
		// Reached only for a value outside 0 to 18, which none of the current constants has.
		default:
			break;
		}
		
		return result;
	}
}
