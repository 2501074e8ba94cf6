/*
 * Lists plugin security categories, each with an int from 1 to 5 that toString turns into a label.
 */
package app.types;

public enum FileManagerConfig {
    /**
     * Numbering starts at 1 here, unlike the zero-based values in the sibling enums.
     */
    NONE(1),
    NO_PROTECTION(2),
    SW_PROTECTION(3),
    OS_PROTECTION(4),
    HW_PROTECTION(5);

    private int value;

    FileManagerConfig(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        switch(value) {
            case 1: return "Plugin Security Category None";
            case 2: return "Plugin Security Category No Protection";
            case 3: return "Plugin Security Category SW Protection";
            case 4: return "Plugin Security Category OS Protection";
            case 5: return "Plugin Security Category HW Protection";
            // Unreachable for these constants, whose values are exactly 1 through 5.
            default: return "Unknown Plugin Security Category";
        }
    }
}
