package lock.plugin;

/**
 * Backend credentials for SDK registration; the constructor replaces the defaults, so those apply
 * only to fields it does not set.
 */
public class SdkConfig {
    long appId = 0L;
    String username = "YOUR_BACKEND_USER";

    String secretKey = "YOUR_BACKEND_SECRET";

    d.h.a.a.d.e.b_2 keyType = d.h.a.a.d.e.b_2.NONE;


    /**
     * The two URL arguments are accepted but not stored.
     */
    SdkConfig(long appId, String username, String secretKey, String backendUrl, String backendUrl1){
            this.appId = appId;
            this.username = username;
            this.secretKey = secretKey;
    }
}
