package app.plugin.request;

/**
 * The status of the File or Subfile deployment process
 */
public enum DeployState {
    /**
     * Status is unknown
     */
    unknown("unknown"),

    /**
     * File or Subfile is available for deploying
     */
    available("available"),

    /**
     * File or Subfile is currently being deployed
     */
    deploy_in_progress("deploy_in_progress"),

    /**
     * File or Subfile is deployed
     */
    deployed("deployed"),

    /**
     * File or Subfile is currently being removed from the device
     */
    remove_in_progress("remove_in_progress"),


    /**
     * File or Subfile is removed from the device
     */
    removed("removed"),

    /**
     * Request to add File or Subfile
     */
    request_add("request_add"),

    /**
     * Request to remove File or Subfile
     */
    request_remove("request_remove"),

    /**
     * File or Subfile is rejected
     */
    rejected("rejected");

    /**
     * The label is what toString returns, and it is identical to each constant name here.
     */
    private String label;

    /**
     * Constructor for Deploy State
     *
     * @param label name of the state
     */
    DeployState(String label) {
        this.label = label;
    }

    /**
     * Function to get String representation of Deploy State
     *
     * @return String that is representation of Deploy State
     */
    @Override
    public String toString() {
        return label;
    }
}
