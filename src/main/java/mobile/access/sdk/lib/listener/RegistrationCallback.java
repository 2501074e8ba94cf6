package mobile.access.sdk.lib.listener;

import app.plugin.message.SdkStatus;
import app.plugin.message.SdkStatusError;

/**
 * Results of the backend jobs that MobileSdkClient runs; a default SdkStatus means success.
 */
public interface RegistrationCallback {

    void onInitiated(SdkStatus status, String mobileAppInstanceId);

    void onError(SdkStatus status);

    /**
     * This is the only callback allowed to throw SdkStatusError back to its caller.
     */
    void onRegistered(SdkStatus status, String deviceId) throws SdkStatusError;

    void onRegisterComplete(SdkStatus status);

    void onDeviceInfoUpdated(SdkStatus status);

    void onUnregistered(SdkStatus status);
}
