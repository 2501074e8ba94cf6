package lock.plugin;

/**
 * Backend credentials for SDK registration; the constructor replaces the defaults, so those apply
 * only to fields it does not set.
 */
public class SdkConfig {
    long appId = 0L;
    String username = "YOUR_BACKEND_USER";

    String secretKey = "YOUR_BACKEND_SECRET";

    telmerex.sdk.api.model.NotificationType keyType = telmerex.sdk.api.model.NotificationType.NONE;

    String backendUrl;


    /**
     * The first URL is the backend that initSdk configures; the second is accepted but not stored.
     */
    SdkConfig(long appId, String username, String secretKey, String backendUrl, String backendUrl1){
            this.appId = appId;
            this.username = username;
            this.secretKey = secretKey;
            this.backendUrl = backendUrl;
    }
}
