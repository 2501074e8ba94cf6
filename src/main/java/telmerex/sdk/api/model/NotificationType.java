/*
 * The notification channels for sendNotification; each carries a type string identical to its
 * constant name.
 */
package telmerex.sdk.api.model;

public enum NotificationType {
    EMAIL("EMAIL"),
    SMS("SMS"),

    NONE("NONE");

    private String type;

    NotificationType(String type) {
        this.type = type;
    }

    public String getType(){
        return type;
    }
}
