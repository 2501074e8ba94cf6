/*
 * Lists four transmit power levels with codes from 0 (ultra low) to 3 (high), exposed through
 * getValue and a readable label.
 */
package app.ble.core;

public enum BlePowerLevel {

	BleLibPowerLevelHigh(0x03),
	BleLibPowerLevelMedium(0x02),
	BleLibPowerLevelLow(0x01),
	BleLibPowerLevelUltraLow(0x00);

    private int power;

    private BlePowerLevel(int power) {
        this.power = power;
    }

    /**
     * Returns the code; for example, BleLibPowerLevelHigh gives 3.
     */
    public int getValue() {
        return power;
    }

    @Override
    public String toString() {
        switch (power) {
            case 0:
                return "BLE lib Power Level Ultra Low";
            case 1:
                return "BLE lib Power Level Low";
            case 2:
                return "BLE Lib Power Level Medium";
            case 3:
                return "BLE Lib Power Level High";            
            default :
                return "Unknown Power Level";
        }
    }
}
