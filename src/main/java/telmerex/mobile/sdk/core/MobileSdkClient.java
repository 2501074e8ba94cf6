package telmerex.mobile.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkBaseException;
import app.plugin.message.SdkStatus;
import app.plugin.message.SdkStatusError;
import app.plugin.message.SecurityCategory;
import app.plugin.message.StatusReason;
import telmerex.sdk.network.ApiException;
import telmerex.sdk.api.listener.EventListener;
import mobile.access.sdk.lib.listener.RegistrationCallback;
import sdk.listener.StateStore;
import sdk.callback.Callback;
import app.backend.model.ConfirmationMethod;
import sdk.error.ErrorCode;
import app.mobile.model.OsType;
import app.mobile.model.PushType;
import telmerex.sdk.network.ApiClient;
import telmerex.sdk.network.ApiUtils;
import telmerex.sdk.network.Result;
import hce.exchange.store.EntryStore;
import hce.exchange.store.JsonStateStore;
import hce.exchange.store.JsonTransformer;
import sync.core.SyncManager;

import java.security.cert.Certificate;

import org.json.JSONException;
import org.json.JSONObject;

public final class MobileSdkClient {

    private final Handler handler;
    private final HandlerThread handlerThread;
    private StateStore stateStore;
    private ApiClient backend;
    private SyncManager session = null;
    private RegistrationCallback callback;
    private EntryStore deviceProvider;
    private JsonTransformer cryptoStore;
    private JsonStateStore settingsStore;

    public MobileSdkClient() {
        // The thread is started before its looper is requested; getLooper blocks until the looper
        // exists. The thread is never quit by this class.
        handlerThread = new HandlerThread("TelmerexMobileSdkCoreHandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    String normalizeBackendUrl(String serverUrl) throws ApiException {
        requireNonEmpty(serverUrl, "telmerexServerUrl");
        serverUrl = serverUrl.trim();
        requireNonEmpty(serverUrl, "telmerexServerUrl");

        if (!serverUrl.startsWith("https://")) {
            throw ApiUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS, "only https URLs are allowed");
        }

        // Guarantees exactly one trailing slash when none was given, so a path can be appended
        // directly; a URL already ending in "//" is left as is.
        return serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
    }

    /**
     * Validate that a string is neither null nor empty.
     *
     * @param value       value to be validated
     * @param information parameter name used in the error message
     * @throws ApiException if the value is null or empty.
     */
    void requireNonEmpty(String value, String information) throws ApiException {
        if (null == value || "".equals(value)) {
            throw ApiUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + information + " must not be empty or null");
        }

    }

    void validateToken(String mobileAppInstanceId, String token) throws ApiException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
        // The token may be empty but not null; the instance id must be non-empty.
        requireNotNull(token, "token");
    }

    /**
     * Validate whether parameters are not null.
     *
     * @param param    parameter to be validated.
     * @param paramRef parameter name.
     * @throws ApiException if parameter is null.
     */
    void requireNotNull(Object param, String paramRef) throws ApiException {
        if (null == param) {
            throw ApiUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS,
                    "Invalid parameter: " + paramRef + " must not be null");
        }
    }

    /**
     * This method is needed to be called prior to any backend operation. If it is not called,
     * the other operations fail with a "not initialized" error.
     *
     * @param serverUrl    the https base url of the backend; "v4/sdk" is appended to it
     * @param apiKey       the api key passed to the backend client
     * @param token        the token passed to the backend client
     * @param checkSubject passed to the backend client together with the certificates
     * @param certificates additional custom certificates passed to the backend client
     * @param sdkVersion   the sdk version, must not be empty
     * @throws SdkRuntimeException if provided parameters are not valid
     */
    public void initialize(
            String serverUrl,
            String apiKey,
            String token,
            boolean checkSubject,
            Certificate[] certificates,
            String sdkVersion)
            throws SdkRuntimeException {
        // Null url, key and token are turned into empty strings so they go through the same
        // checks; an empty url then fails in normalizeBackendUrl, while an empty key or token is
        // passed on unchanged.
        serverUrl = serverUrl == null ? "" : serverUrl;
        apiKey = apiKey == null ? "" : apiKey;
        token = token == null ? "" : token;
        final String backendUrl;
        try {
            requireNonEmpty(sdkVersion, "sdkVersion");
            backendUrl = normalizeBackendUrl(serverUrl) + "v4/sdk";
            backend = new ApiClient(handler, backendUrl, apiKey, token, checkSubject, certificates, sdkVersion);
            // The stores are read here, once; setStateStore, setDeviceProvider, setCryptoStore and
            // setSettingsStore must therefore be called before initialize, since later setter
            // calls do not reach an existing session.
            session = new SyncManager(this, backend, stateStore, cryptoStore, deviceProvider, settingsStore);
        } catch (ApiException e) {
            // Validation errors surface to the caller as unchecked SdkRuntimeException carrying
            // the same status; on failure backend and session keep their previous values, so an
            // earlier successful setup stays in effect.
            throw new SdkRuntimeException(e.getStatus());
        }
    }

    /**
     * Set the crypto store handed to the sync manager on initialization.
     */
    public void setCryptoStore(JsonTransformer cryptoStore) {
        this.cryptoStore = cryptoStore;
    }

    /**
     * Set the settings store handed to the sync manager on initialization.
     */
    public void setSettingsStore(JsonStateStore settingsStore) {
        this.settingsStore = settingsStore;
    }

    /**
     * Set the device provider handed to the sync manager on initialization.
     */
    public void setDeviceProvider(EntryStore deviceProvider) {
        this.deviceProvider = deviceProvider;
    }

    /**
     * Set the callback that receives the results of the backend operations.
     */
    public void setCallback(RegistrationCallback callback) {
        this.callback = callback;
    }

    /**
     * Set the eventListener. The listener is not used.
     */
    public void setEventListener(EventListener eventListener) {
    }

    /**
     * Set the state store that errors of {@link #updatePushPreference(String, boolean)} are reported to.
     */
    public void setStateStore(StateStore stateStore) {
        this.stateStore = stateStore;
    }

    /**
     * Validate mobileAppInstanceId
     *
     * @param mobileAppInstanceId the mobile app instance Id.
     * @throws ApiException if parameter is not valid.
     */
    void validateInstanceId(String mobileAppInstanceId) throws ApiException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Validate the parameters provided in {@link #initiateRegistration(long, String, PushType, String, RfInterfaces,
     * ConfirmationMethod, String, OsType, String, String, String, SecurityCategory)} method.
     *
     * @throws ApiException if any parameter is not valid.
     */
    void validateRegistration(
            long mobileAppId, String pushId, PushType pushType, String publicRegistrationId,
            RfInterfaces supportedRfInterfaces, ConfirmationMethod confirmationMethod, String sdkVersion,
            OsType osType, String osVersion, String phoneVendor, String phoneModel, SecurityCategory securityCategory
    ) throws ApiException {
        // mobileAppId, pushId, osVersion, phoneVendor and phoneModel are accepted without checks.
        requireNotNull(pushType, "pushType");
        requireNonEmpty(publicRegistrationId, "publicRegistrationId");
        requireNotNull(supportedRfInterfaces, "supportedRfInterfaces");
        requireNotNull(confirmationMethod, "confirmationMethod");
        requireNonEmpty(sdkVersion, "sdkVersion");
        requireNotNull(osType, "osType");
        requireNotNull(securityCategory, "securityCategory");
    }

    /**
     * Initiate a registration at the backend.
     * On success the callback receives the mobileAppInstanceId returned by the backend,
     * otherwise it receives the error status.
     *
     * @param mobileAppId           the ID of the mobile app that processes the registration.
     * @param pushId                the push ID related with the pushType, only sent if not null.
     * @param pushType              the push type, not sent if it is {@link PushType#NONE}.
     * @param publicRegistrationId  the public registration ID.
     * @param supportedRfInterfaces the RF interfaces supported by the phone.
     * @param confirmationMethod    the confirmation method to be used for the registration.
     * @param sdkVersion            the sdk version.
     * @param osType                the operating system type of the phone.
     * @param osVersion             the current OS version of the device.
     * @param phoneVendor           the name of the vendor.
     * @param phoneModel            the name of the phone model.
     * @param securityCategory      the security category of the application.
     */
    public void initiateRegistration(
            long mobileAppId,
            String pushId,
            PushType pushType,
            String publicRegistrationId,
            RfInterfaces supportedRfInterfaces,
            ConfirmationMethod confirmationMethod,
            String sdkVersion,
            OsType osType,
            String osVersion,
            String phoneVendor,
            String phoneModel,
            SecurityCategory securityCategory
    ) {
        try {
            checkInitialized();
            validateRegistration(mobileAppId, pushId, pushType, publicRegistrationId,
                    supportedRfInterfaces, confirmationMethod, sdkVersion, osType, osVersion,
                    phoneVendor, phoneModel, securityCategory
            );

            JSONObject registration = new JSONObject();
            try {
                registration.put("mobileAppId", mobileAppId);
                // pushId is optional and omitted when null; mobileAppId and pushId are not
                // validated at all.
                if (pushId != null) {
                    registration.put("pushId", pushId);
                }
                // pushType is non-null after validation; NONE means the field is left out
                // entirely.
                if (pushType != PushType.NONE) {
                    registration.put("pushType", pushType.getValue());
                }
                registration.put("publicRegistrationId", publicRegistrationId);
                registration.put("supportedRfInterfaces", RfInterfaces.toJson(supportedRfInterfaces));
                // The enum itself is put, so its JSON form is whatever JSONObject produces for
                // that object, not getValue().
                registration.put("confirmationMethod", confirmationMethod);
                registration.put("sdkVersion", sdkVersion);
                registration.put("osType", osType.getValue());
                // osVersion, phoneVendor and phoneModel may be null; JSONObject.put with null
                // removes the key, so they are silently left out.
                registration.put("osVersion", osVersion);
                registration.put("phoneVendor", phoneVendor);
                registration.put("phoneModel", phoneModel);
                registration.put("securityCategory", securityCategory.getValue());
            } catch (JSONException e) {
                throw ApiUtils.fromThrowable(e);
            }

            backend.post("initiateRegistration", registration, new Callback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    SdkStatus status = new SdkStatus();
                    try {

                        JSONObject response = ApiUtils.unwrapResult(result);

                        final String mobileAppInstanceId;
                        try {
                            mobileAppInstanceId = response.getString("mobileAppInstanceId");
                            // The callback is invoked inside the JSON try block; a JSONException
                            // here can only come from a missing or non-string
                            // "mobileAppInstanceId" field.
                            callback.onInitiated(status, mobileAppInstanceId);
                        } catch (JSONException e) {
                            // A malformed success response is reported as BACKEND_ERROR through
                            // onError, the same path as transport errors.
                            status = ApiUtils.classifyError(SdkStatus.ErrorCode.BACKEND_ERROR, e);
                            throw new ApiException(status);
                        }

                    } catch (ApiException ex) {
                        callback.onError(ex.getStatus());
                    }
                }
            });
        } catch (ApiException e) {
            // Local failures (not initialized, invalid parameters, JSON building) report
            // synchronously on the calling thread; backend results arrive through the ApiClient,
            // which was built with the handler on the SDK's own thread.
            callback.onError(e.getStatus());
        }
    }

    /**
     * Reports the device information of an installation to the backend.
     * supportedRfInterfaces is left out when null; pushType, osType and securityCategory are left out
     * when null or unset. The result is passed to the callback.
     */
    public void updateDeviceInfo(
            String mobileAppInstanceId,
            RfInterfaces supportedRfInterfaces,
            String pushId,
            PushType pushType,
            String sdkVersion,
            String osVersion,
            String phoneVendor,
            String phoneModel,
            OsType osType,
            SecurityCategory securityCategory
    ) {
        try {
            checkInitialized();
            validateSetupParameters(mobileAppInstanceId, supportedRfInterfaces, pushId, pushType,
                    sdkVersion, osVersion, phoneVendor, phoneModel, osType, securityCategory);

            JSONObject params = new JSONObject();

            try {
                params.put("mobileAppInstanceId", mobileAppInstanceId);
                if (supportedRfInterfaces != null) {
                    params.put("supportedRfInterfaces", RfInterfaces.toJson(supportedRfInterfaces));
                }
                // Unlike initiateRegistration, pushId is always put; a null value leaves the key
                // out by JSONObject semantics.
                params.put("pushId", pushId);
                // NONE, OsType.NONE and SecurityCategory.UNKNOWN are treated like null: the field
                // is not sent.
                if (pushType != null && pushType != PushType.NONE) {
                    params.put("pushType", pushType.getValue());
                }

                params.put("sdkVersion", sdkVersion);
                params.put("osVersion", osVersion);
                params.put("phoneVendor", phoneVendor);
                params.put("phoneModel", phoneModel);

                if (osType != null && osType != OsType.NONE) {
                    params.put("osType", osType.getValue());
                }

                if (securityCategory != null && securityCategory != SecurityCategory.UNKNOWN) {
                    params.put("securityCategory", securityCategory.getValue());
                }
            } catch (JSONException e) {
                throw ApiUtils.fromThrowable(e);
            }

            backend.post("updateDeviceInfo", params, new Callback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    SdkStatus status = new SdkStatus();
                    try {
                        ApiUtils.unwrapResult(result);
                    } catch (ApiException e) {
                        status = e.getStatus();
                    }
                    // Success and failure share one callback method; a default SdkStatus means
                    // success.
                    callback.onDeviceInfoUpdated(status);
                }
            });
        } catch (ApiException e) {
            // Local failures are reported synchronously through the same method as backend
            // results.
            callback.onDeviceInfoUpdated(e.getStatus());
        }
    }

    /**
     * Validate the parameters of {@link #updateDeviceInfo(String, RfInterfaces, String, PushType, String, String, String, String, OsType, SecurityCategory)}.
     * Only the mobileAppInstanceId is checked.
     *
     * @throws ApiException if the mobileAppInstanceId is not valid.
     */
    void validateSetupParameters(
            String mobileAppInstanceId, RfInterfaces supportedRfInterfaces, String pushId,
            PushType pushType, String sdkVersion, String osVersion, String phoneVendor,
            String phoneModel, OsType osType, SecurityCategory securityCategory
    ) throws ApiException {
        // All other parameters may be null and are then left out of the request.
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Starts the sync session for the given instance.
     *
     * @param mobileAppInstanceId the mobile app instance Id.
     * @param enabled             passed to the sync session
     * @throws SdkRuntimeException if not initialized or the instance Id is not valid; the error is also
     *                             reported to the state store.
     */
    public void updatePushPreference(String mobileAppInstanceId, boolean enabled) throws SdkRuntimeException {
        try {
            checkInitialized();
            validateInstanceId(mobileAppInstanceId);
            // Only reached after checkInitialized, so session is non-null because initialize
            // creates it together with backend.
            session.start(mobileAppInstanceId, enabled);
        } catch (ApiException e) {
            // The state store is required here: if setStateStore was never called, this line
            // throws a NullPointerException instead of the SdkRuntimeException below. The error is
            // both reported and rethrown.
            stateStore.reportError(e.getStatus());
            throw new SdkRuntimeException(e.getStatus());
        }

    }

    /**
     * Registers the instance with the given token at the backend.
     * On success the callback receives the deviceId returned by the backend.
     */
    public void register(String mobileAppInstanceId, String token) {
        try {
            checkInitialized();
            validateToken(mobileAppInstanceId, token);

            JSONObject params = new JSONObject();
            try {
                params.put("mobileAppInstanceId", mobileAppInstanceId);
                params.put("token", token);
            } catch (JSONException e) {
                throw ApiUtils.fromThrowable(e);
            }

            backend.post("register", params, new Callback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    SdkStatus status = new SdkStatus();
                    try {
                        JSONObject response = ApiUtils.unwrapResult(result);

                        try {
                            String deviceId = response.getString("deviceId");

                            callback.onRegistered(status, deviceId);
                        } catch (JSONException e) {
                            status = ApiUtils.classifyError(SdkStatus.ErrorCode.BACKEND_ERROR, e);
                            throw new ApiException(status);
                        } catch (SdkStatusError sdkStatusError) {
                            throw new ApiException(sdkStatusError.getStatus());
                        }
                    } catch (ApiException e) {
                        // core errors are reported back to the backend
                        if (e.getStatus().getStatus() == SdkStatus.ErrorCode.CORE_ERROR) {
                          // Only CORE_ERROR statuses are sent back as the last operation result,
                          // and that report is fire-and-forget; the callback is still told about
                          // every failure.
                          reportOperationResult(mobileAppInstanceId,e);
                        }
                        // Success is reported through onRegistered, while every failure, whether
                        // local or from the backend, goes through onRegisterComplete.
                        callback.onRegisterComplete(e.getStatus());
                    }
                }
            });
        } catch (ApiException e) {
            callback.onRegisterComplete(e.getStatus());
        }
    }

    /**
     * Sends the {@code mobileAppInstanceId} and the status reason of {@code chipStatus} to the backend
     * as the last operation result. Errors are ignored.
     *
     * @param mobileAppInstanceId the mobile app instance Id
     * @param chipStatus          the exception whose status reason is reported
     */
    public void reportOperationResult(String mobileAppInstanceId, SdkBaseException chipStatus) {
        try {
            checkInitialized();
            // A null chipStatus or status throws a NullPointerException, which is not caught here,
            // unlike ApiException.
            final StatusReason reason = chipStatus.getStatus().getReason();

            JSONObject params = new JSONObject();
            try {
                params.put("mobileAppInstanceId", mobileAppInstanceId);
                params.put("status", StatusReason.toJson(reason));
            } catch (JSONException e) {
                throw ApiUtils.fromThrowable(e);
            }

            // The result is ignored; this report never reaches the callback.
            backend.post("lastOperationResult", params, new Callback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                }
            });

        } catch (ApiException e) {
        }
    }

    void checkInitialized() throws ApiException {
        if (backend == null) {
            throw ApiUtils.createError(ErrorCode.GENERAL_ERROR, "not initialized");
        }

        // a base URL of only "/sdk" has no server part
        if (backend.getBaseUrl() == null
                || "/sdk".equals(backend.getBaseUrl())
        ) {
            throw ApiUtils.createError(ErrorCode.INVALID_BACKEND_PARAMETERS, "back-end URL must not be empty or null");
        }
    }

    void requireInstanceId(String mobileAppInstanceId) throws ApiException {
        requireNonEmpty(mobileAppInstanceId, "mobileAppInstanceId");
    }

    /**
     * Unregister the app from backend.
     */
    public void unregister(String mobileAppInstanceId) {
        try {
            checkInitialized();
            requireInstanceId(mobileAppInstanceId);

            JSONObject params = new JSONObject();
            try {
                params.put("mobileAppInstanceId", mobileAppInstanceId);
            } catch (JSONException e) {
                throw ApiUtils.fromThrowable(e);
            }

            backend.post("unregister", params, new Callback() {
                @Override
                public void onResult(Result<JSONObject> result) {
                    SdkStatus status = new SdkStatus();
                    try {
                        ApiUtils.unwrapResult(result);
                    } catch (ApiException e) {
                        status = e.getStatus();
                    }
                    // A default SdkStatus means success; otherwise the backend or transport status
                    // is passed on.
                    callback.onUnregistered(status);
                }
            });
        } catch (ApiException e) {
            callback.onUnregistered(e.getStatus());
        }
    }
}
