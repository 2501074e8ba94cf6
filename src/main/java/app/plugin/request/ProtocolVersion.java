package app.plugin.request;

/**
 * Protocol versions used for exchanged LC Message and LC File binaries
 *
 */
public enum ProtocolVersion {
    /**
     * Unknown version of the LC protocol
     */
    unknown("unknown"),

    /**
     * First version of the LC protocol
     */
    PL1("PL1");


    /**
     * This label is what toString returns, and it is identical to each constant name.
     */
    private String label;

    /**
     * Constructor for Protocol Version
     *
     * @param label Version name
     */
    ProtocolVersion(String label) {
        this.label = label;
    }

    /**
     * Function to get String representation of ProtocolVersion
     * @return String that is representation of ProtocolVersion
     */
    @Override
    public String toString() {
        return label;
    }
}
