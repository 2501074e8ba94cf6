/*
 * Enumerates plugin interface sources with an int each, and toString switches on that int to
 * produce a label.
 */
package app.types;

/**
 * Represents one of the plugin interface sources.
 */
public enum  CommInterface {

    UNKNOWN(0),
    BLE(1),
    HCE(2),
    LC(3);

    private int value;

    CommInterface(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch (value) {
            case 1: return "Plugin Interface Source Ble";
            case 2: return "Plugin Interface Source Hce";
            case 3: return "Plugin Interface Source LC";
            // UNKNOWN (0) has no case of its own, so it lands here and gets the unknown label.
            default: return "Unknown Plugin Interface Source";
        }
    }

}
