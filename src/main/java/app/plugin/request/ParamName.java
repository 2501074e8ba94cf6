package app.plugin.request;

/**
 * Labels needed for identifying a System Param
 */
public enum ParamName {
    /**
     * Used when the System Param does not map to a known value
     */
    unknown("unknown"),

    /**
     * Display name of the File
     */
    displayName("displayName"),

    /**
     * Icon of the File
     */
    icon("icon"),

    /**
     * Description of the File
     */
    description("description"),


    vcp("vcp"),

    /**
     * Whether the BLE interface is enabled
     */
    rfInterfaceBleEnabled("rfInterfaceBleEnabled"),

    /**
     * Whether the HCE interface is enabled
     */
    rfInterfaceHceEnabled("rfInterfaceHceEnabled");

    /**
     * Each label matches its constant name, so a value written through toString can be parsed back
     * with valueOf.
     */
    private String label;

    /**
     * Constructor for Param Name
     *
     * @param label name of the param
     */
    ParamName(String label) {
        this.label = label;
    }

    /**
     * Function to get String representation of Param Name
     *
     * @return String that is representation of Param Name
     */
    @Override
    public String toString() {
        return label;
    }

    /**
     * Getter for label associated with Param Name
     *
     * @return param name
     */
    public String getLabel() {
        return label;
    }
}
