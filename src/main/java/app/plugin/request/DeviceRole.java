package app.plugin.request;

/**
 * The available roles of a message source.
 */
public enum DeviceRole {

    /**
     * Device has an unknown role
     */
    UNKNOWN("unknown"),

    /**
     * Mobile device
     */
    MOB("MOB"),

    /**
     * Host
     */
    HOST("HOST");

    /**
     * This label is what toString returns; UNKNOWN is labelled in lowercase.
     */
    private String label;

    /**
     * Constructor for Device Role
     *
     * @param label String name of Device Role
     */
    DeviceRole(String label) {
        this.label = label;
    }

    /**
     * Function to get String representation of Device Role
     *
     * @return String that is representation of Device Role
     */
    @Override
    public String toString() {
        return label;
    }
}
