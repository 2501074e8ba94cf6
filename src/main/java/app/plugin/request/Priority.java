package app.plugin.request;

/**
 * Priority describes the urgency to carry out a certain action.
 */
public enum Priority {
    /**
     * Used if a task shall to be carried out as soon as possible
     */
    high("high"),
    /**
     * Used if a task shall be carried out promptly, but the urgency is not as high.
     */
    medium("medium"),
    /**
     * Used if a task shall be carried out later
     */
    low("low"),
    /**
     * Lowest urgency
     */
    ultralow("ultralow");

    /**
     * The label is what toString returns, so it matches the constant name.
     */
    private String label;

    Priority(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public String toString() {
        return getLabel();
    }
}
