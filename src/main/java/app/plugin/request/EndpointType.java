package app.plugin.request;

/**
 * The different endpoints which can be used as source or target, sent messages to \see LcMessage
 */
public enum EndpointType {
    /**
     * Unknown endpoint
     */
    UNKOWN("unknown"),

    /**
     * LocalConnect Project
     */
    LCPROJ("LCPROJ"),

    /**
     * Mobile application
     */
    LCMOB("LCMOB");

    /**
     * This label is what toString returns. The unknown constant is labelled "unknown", not its own
     * constant name.
     */
    private String label;

    /**
     * Constructor for Endpoint
     *
     * @param label String name of Endpoint
     */
    EndpointType(String label) {
        this.label = label;
    }

    /**
     * Function to get String representation of Endpoint
     *
     * @return String that is representation of Endpoint
     */
    @Override
    public String toString() {
        return label;
    }
}
