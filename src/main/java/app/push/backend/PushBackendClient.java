/*
 * Implements SdkCallback by forwarding each callback to a MobileSdkClient, reading device and
 * reader data from a CoreInterface. Calls must come in order: onEvent supplies the storage, then
 * onUnregistered builds the client and the six helper objects it is wired with, and only then can
 * the other callbacks reach the client. onRegistered, onFileAdded and onFileRemoved fill in sender
 * id, api key and project id, and onCertificateCheck sets the certificate options. Each of these
 * four calls pushConfig, which initializes the client only once all three strings are present.
 * Failures from storage or the client are rethrown as SdkException with the original status.
 */
package app.push.backend;

import app.common.error.CoreInterface;
import app.common.error.CoreUtils;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.config.DeviceInfo;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkStatus;
import app.plugin.request.OsType;
import app.plugin.request.PushType;

import app.push.provider.BackendDeviceProvider;
import app.push.provider.BackendEventListener;
import app.push.provider.BackendSettingsStore;
import app.push.provider.BackendCallback;
import app.push.provider.BackendCryptoStore;
import app.push.provider.BackendStateStore;
import telmerex.mobile.sdk.core.SdkRuntimeException;
import app.backend.model.ConfirmationMethod;

import telmerex.mobile.sdk.core.MobileSdkClient;
import telmerex.sdk.callback.SdkCallback;
import telmerex.sdk.callback.SdkException;

import java.security.cert.Certificate;

public class PushBackendClient implements SdkCallback {

    /**
     * Null until onUnregistered creates it, so it must run before any callback that calls the
     * client.
     */
    private MobileSdkClient client;
    /**
     * Set only by onEvent; read by onUnregistered and every callback that looks up device or
     * reader data.
     */
    private CoreInterface storage;

    // Account
    private String senderId;
    /**
     * Together with senderId these are the three values pushConfig waits for; set by onFileAdded
     * and onFileRemoved respectively.
     */
    private String apiKey;
    private String projectId;

    private boolean certValidationEnabled;
    /**
     * Starts as an empty array, so pushConfig passes a non-null array even if onCertificateCheck
     * never ran.
     */
    private Certificate certificates[];

    /**
     * Taken from onUnregistered and used only by initialize; the other callbacks look up a reader
     * name from storage instead.
     */
    private String readerName;

    /**
     * Held so the helpers stay referenced; each onUnregistered call replaces all five along with
     * the client.
     */
    private BackendEventListener networkCallback;
    private BackendDeviceProvider providerCallback;
    private BackendCryptoStore cryptoCallback;
    private BackendStateStore persistenceProvider;
    private BackendSettingsStore settingsProvider;


    public PushBackendClient() {
        settingsProvider = null;
        persistenceProvider = null;
        cryptoCallback = null;
        networkCallback = null;
        providerCallback = null;
        certValidationEnabled = true;
        senderId = null;
        apiKey = null;
        projectId = null;
        certificates = new Certificate[0];
    }


    /**
     * Null and any constant other than ANDROID or IOS map to NONE.
     */
    private app.mobile.model.OsType toPlatform(OsType osType) {
        if(osType == null) return app.mobile.model.OsType.NONE;
        switch(osType) {
            case ANDROID: return app.mobile.model.OsType.ANDROID;
            case IOS: return app.mobile.model.OsType.IOS;
        }
        return app.mobile.model.OsType.NONE;
    }

    /**
     * Null and any constant other than GCM or FCM map to NONE.
     */
    private app.mobile.model.PushType toProvider(PushType pushType) {
        if(pushType == null) return app.mobile.model.PushType.NONE;
        switch(pushType) {
            case GCM: return app.mobile.model.PushType.GCM;
            case FCM: return app.mobile.model.PushType.FCM;
        }
        return app.mobile.model.PushType.NONE;
    }


    /**
     * Initialize the client for push once sender id, api key and project id are set.
     */
    private void pushConfig() throws SdkException {
        // Returns silently while any value is missing, so the three setters may arrive in any
        // order; e.g. after onRegistered and onFileAdded nothing happens, and onFileRemoved
        // triggers initialize. Once all three are set, every later setter call runs initialize
        // again with the current values.
        if (senderId == null) {
            return;
        } else if (apiKey == null) {
            return;
        } else if (projectId == null) {
            return;
        } else {
            try {
                client.initialize(senderId, apiKey, projectId, certValidationEnabled, certificates, readerName);
            } catch (SdkRuntimeException e) {
                throw new SdkException(e.getStatus());
            }
        }
    }

    /**
     * Deliver the session id.
     *
     * @return The session id.
     */
    @Override
    public String getSessionId() {
        return senderId;
    }


    /**
     * Asks the backend to register the device.
     */
    @Override
    public void onTransactionResult(long requestId, String token, PushType provider, String phone, RfInterfaces slots, ConfirmationMethod method) throws SdkException {
        try {
            // OS and phone details come from the current card in storage, while the push provider
            // comes from the argument.
            DeviceInfo obj = storage.getCurrentCard();

            app.mobile.model.PushType pushType = toProvider(provider);
            app.mobile.model.OsType osType = toPlatform(obj.getOsType());
            client.initiateRegistration(requestId, token, pushType, phone, slots, method, obj.getSdkVersion(), osType, obj.getPhoneOsVersion(), obj.getPhoneVendor(), obj.getPhoneModel(), obj.getSecurityCategory());
        } catch (ErrorException e) {
            throw new SdkException(e.getStatus(), e);
        }
    }

    /**
     * Avoids mitm if the option is enabled.
     */
    @Override
    public void onCertificateCheck(boolean flag, Certificate[] list) throws SdkException {
        certValidationEnabled = flag;
        // Keeps a copy of the array, so later changes to the caller's array do not alter the
        // stored certificates.
        certificates = list.clone();
        pushConfig();
    }

    /**
     * Sets the sender id.
     */
    @Override
    public void onRegistered(String obj) throws SdkException {
        senderId = obj;
        pushConfig();
    }

    /**
     * Prepares the storage and callbacks for the backend processing.
     */
    @Override
    public void onUnregistered(String connectionInfo) throws SdkException {
        try {
            // A fresh client replaces any earlier one, discarding a previous initialize; it stays
            // uninitialized until another setter call reaches pushConfig with all values present.
            client = new MobileSdkClient();
            // Each helper is built from the current storage reference, so onEvent has to run first
            // for them to see it.
            BackendCallback sdkCallback = new BackendCallback(storage);
            networkCallback = new BackendEventListener(storage);
            providerCallback = new BackendDeviceProvider(storage);
            cryptoCallback = new BackendCryptoStore(storage);
            persistenceProvider = new BackendStateStore(storage);
            settingsProvider = new BackendSettingsStore(storage);

            client.setCallback(sdkCallback);
            client.setEventListener(networkCallback);
            client.setDeviceProvider(providerCallback);
            client.setCryptoStore(cryptoCallback);
            client.setStateStore(persistenceProvider);
            client.setSettingsStore(settingsProvider);

            // Assigned last, so it changes only when all construction and wiring succeeded.
            readerName = connectionInfo;
        } catch (Exception e) {
            // Any exception during setup becomes GENERAL_ERROR with the original kept as cause.
            SdkStatus status = CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error while init backend", e);
            throw new SdkException(status);
        }
    }

    /**
     * Configures the api key.
     */
    @Override
    public void onFileAdded(String obj) throws SdkException {
        apiKey = obj;
        pushConfig();
    }

    /**
     * Sets the project id.
     */
    @Override
    public void onFileRemoved(String obj) throws SdkException {
        projectId = obj;
        pushConfig();
    }

    /**
     * Update the slot's push preference.
     */
    @Override
    public void onSynchronized(boolean pushEnabled) throws SdkException {
        try {
            // This local name hides the field; the preference is updated for the reader name held
            // in storage.
            String readerName = storage.getReaderName();
            client.updatePushPreference(readerName, pushEnabled);
        } catch (ErrorException e) {
            throw new SdkException(e.getStatus(), e);
        } catch (SdkRuntimeException e) {
            throw new SdkException(e.getStatus(), e);
        }
    }

    /**
     * Unregister operation
     */
    @Override
    public void onReset() throws SdkException {
        try {
            String readerName = storage.getReaderName();
            client.unregister(readerName);
        } catch (ErrorException e) {
            throw new SdkException(e.getStatus(), e);
        }
    }

    /**
     * Registration operation
     */
    @Override
    public void onPasswordSet(String obj) throws SdkException {
        try {
            String hardwareId = storage.getHardwareId();
            // The hardware id comes from storage and the callback argument is passed through as
            // the second value.
            client.register(hardwareId, obj);
        } catch (ErrorException e) {
            throw new SdkException(e.getStatus(), e);
        }
    }

    /**
     * Stores the {@link CoreInterface} used by the backend callbacks.
     */
    @Override
    public void onEvent(CoreInterface obj) {
        // Helpers built earlier keep the storage they were given, so replacing it only affects
        // helpers created by a later onUnregistered.
        storage = obj;
    }

    /**
     * Update an existing slot.
     */
    @Override
    public void onMessage(DeviceInfo info) throws SdkException {
        try {
            String readerName = storage.getReaderName();
            // The reader name is looked up before this check, so storage errors surface even when
            // there is no data to send.
            if (info.hasData()) {
                app.mobile.model.PushType pushType = toProvider(info.getPushType());
                app.mobile.model.OsType osType = toPlatform(info.getOsType());
                client.updateDeviceInfo(readerName, info.getInterfaces(), info.getPushToken(), pushType, info.getSdkVersion(), info.getPhoneOsVersion(), info.getPhoneVendor(), info.getPhoneModel(), osType, info.getSecurityCategory());
            }
        } catch (ErrorException e) {
            throw new SdkException(e.getStatus(), e);
        }
    }

}
