package app.push.provider;

import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.plugin.message.SdkStatus;
import app.plugin.message.SdkStatusError;
import mobile.access.sdk.lib.listener.RegistrationCallback;

/**
 * Hands the results of the backend jobs on to the core.
 */
public class BackendCallback implements RegistrationCallback {

    /**
     * The core receives every registration result; this class keeps no state of its own.
     */
    private final CoreInterface core;

    public BackendCallback(CoreInterface core) {
        this.core = core;
    }

    /**
     * The registration is pending with the backend's instance id, which register then sends.
     */
    @Override
    public void onInitiated(SdkStatus status, String mobileAppInstanceId) {
        core.onRegistrationInitiated(status, mobileAppInstanceId);
    }

    @Override
    public void onError(SdkStatus status) {
        core.onRegistrationFailed(status);
    }

    /**
     * The core finishes the registration with the device id; its failure goes back to the caller.
     */
    @Override
    public void onRegistered(SdkStatus status, String deviceId) throws SdkStatusError {
        // The callback may only throw SdkStatusError, so the core's ErrorException is rewrapped
        // with its own status and kept as the cause.
        try {
            core.onRegistered(status, deviceId);
        } catch (ErrorException e) {
            throw new SdkStatusError(e.getStatus(), e);
        }
    }

    @Override
    public void onRegisterComplete(SdkStatus status) {
        core.onRegisterComplete(status);
    }

    @Override
    public void onDeviceInfoUpdated(SdkStatus status) {
        core.onDeviceInfoUpdated(status);
    }

    @Override
    public void onUnregistered(SdkStatus status) {
        core.onUnregistered(status);
    }
}
