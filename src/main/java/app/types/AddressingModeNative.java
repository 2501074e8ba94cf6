/*
 * Lists addressing modes, each holding an int that toString turns into a readable label.
 */
package app.types;

public enum AddressingModeNative {
    Unknown(0),
    ProjectIdMode(1),
    MobileAppIdMode(2);

    private int value;

    AddressingModeNative(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch(value) {
            case 1: return "Addressing Mode Project Id";
            case 2: return "Addressing Mode Mobile App Id";
            case 0: return "Unknown";
            // No constant reaches this, since their values are only 0, 1 and 2.
            default: return "Unknown Addressing Mode";
        }
    }
}
