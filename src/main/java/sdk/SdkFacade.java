/*
 * Adapts the public MobileSdk interface to an internal CoreInterface, kept as a lazily created
 * process-wide singleton built from the application context. Each public method has the same
 * shape: run the enter hook, check preconditions (started via core.isInitialized, registered via
 * core.isConnected, or a non-null listener), turn public enums and FileInfo objects into internal
 * types, call one core method, and run exit in finally. An ErrorException is wrapped into a
 * MobileSdkException with an operation-specific status. synchronize, close, setPassword and the
 * notification methods instead hand that status back to core and return normally. File activation
 * changes and transport activation are serialized on one per-instance lock.
 */
package sdk;

import static telmerex.sdk.api.model.SdkStatus.ACTIVATE_FILE_FAILED;
import static telmerex.sdk.api.model.SdkStatus.ACTIVATE_RF_INTERFACE_FAILED;
import static telmerex.sdk.api.model.SdkStatus.DEACTIVATE_FILE_FAILED;
import static telmerex.sdk.api.model.SdkStatus.GENERAL_ERROR;
import static telmerex.sdk.api.model.SdkStatus.LC_MESSAGE_SEND_FAILED;
import static app.common.error.CoreUtils.createError;
import static app.status.ErrorUtils.fromStatus;
import static app.status.ErrorUtils.toOperationResult;

import android.app.Service;
import android.content.Context;

import mobile.sdk.api.MobileSdk;
import mobile.sdk.api.exception.MobileSdkException;
import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.EventListener;
import telmerex.sdk.api.listener.FileEventListener;
import telmerex.sdk.api.listener.LegacyDataListener;
import telmerex.sdk.api.listener.LegacyFileListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.api.model.FileKeyMode;
import telmerex.sdk.api.model.FileStatus;
import telmerex.sdk.api.model.KeyOwner;
import telmerex.sdk.api.model.NotificationType;
import telmerex.sdk.api.model.PushService;
import telmerex.sdk.api.model.OperationResult;
import telmerex.sdk.api.model.Transport;
import app.config.ConnectionType;
import app.config.SettingLevel;
import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.common.error.ResultCode;
import app.common.error.SdkController;
import app.plugin.request.DeployState;
import app.plugin.request.FileDefinitionId;
import app.plugin.request.FileName;
import app.plugin.request.PushType;
import app.plugin.request.SdkFile;
import app.status.SdkFileImpl;
import app.plugin.message.SdkStatus;
import app.plugin.message.RfInterfaces;
import app.backend.model.ConfirmationMethod;

import java.util.List;

public class SdkFacade implements MobileSdk {
    /**
     * Guards the first creation of the singleton in getInstance; it is static because no instance
     * exists yet.
     */
    private static final Object instanceLock = new Object();
    /**
     * Context the singleton was built from, set inside the lock before construction.
     */
    private static Context appContext;
    private static MobileSdk instance;
    /**
     * Created at field initialization, which runs before the constructor body, so it exists when
     * initialize is called.
     */
    private final CoreInterface core = new SdkController();
    /**
     * Per-instance monitor that serializes activateFile, deactivateFile and activateTransport, so
     * their core calls and file flag updates do not interleave.
     */
    private final Object fileLock;

    private SdkFacade(final Context context) throws MobileSdkException {
        core.initialize(context);
        fileLock = new Object();

        // An ErrorException from finish is rethrown with GENERAL_ERROR, so construction fails and
        // getInstance never publishes the instance.
        try {
            core.finish();
        } catch (ErrorException e) {
            final OperationResult error = toOperationResult(GENERAL_ERROR, e);
            throw new MobileSdkException(error);
        }
    }

    /**
     * Checks, locks, then checks again: the unlocked read skips the lock once the instance exists,
     * and the second read keeps two racing first callers from both constructing one. A null
     * context fails with GENERAL_ERROR. Once the instance exists, the context argument is ignored.
     */
    public static MobileSdk getInstance(final Context context) throws MobileSdkException {
        MobileSdk local = instance;

        if (local == null) {
            synchronized (instanceLock) {
                local = instance;
                if (local == null) {
                    if (context == null) {
                        final SdkStatus sdkStatus =
                                createError(ResultCode.GENERAL_ERROR, "Context is null, not valid");
                        final OperationResult result = fromStatus(GENERAL_ERROR, sdkStatus);

                        throw new MobileSdkException(result);
                    } else {
                        // Uses the application context. Only when that is null and the caller is a
                        // Service is the Service itself used; any other case with no application
                        // context fails below.
                        appContext = context.getApplicationContext();
                        if (appContext == null) {
                            if (context instanceof Service) {
                                appContext = context;
                            }
                        }

                        if (appContext == null) {
                            final SdkStatus sdkStatus =
                                    createError(ResultCode.GENERAL_ERROR, "Context is null, not valid");
                            final OperationResult result = fromStatus(GENERAL_ERROR, sdkStatus);

                            throw new MobileSdkException(result);
                        }

                        local = new SdkFacade(appContext);
                        // Set only after the constructor returns, so a failed construction leaves
                        // instance null and the next call tries again.
                        instance = local;
                    }
                }
            }
        }

        return local;
    }

    /**
     * Maps LC_PROJECT_DEFAULT to PROJECT_DEFAULT and MOBILE_APP_DEFAULT to GLOBAL_DEFAULT; any
     * other value fails as WRONG_PARAMETER. A null mode throws NullPointerException from the
     * switch rather than ErrorException.
     */
    private SettingLevel toFileDefault(final KeyOwner mode) throws ErrorException {
        switch (mode) {
            case LC_PROJECT_DEFAULT:
                return SettingLevel.PROJECT_DEFAULT;
            case MOBILE_APP_DEFAULT:
                return SettingLevel.GLOBAL_DEFAULT;
            default: {
                final SdkStatus sdkStatus =
                        createError(ResultCode.WRONG_PARAMETER, "Unknown File Default mode");
                throw new ErrorException(sdkStatus, "Unknown File Default mode");
            }
        }
    }

    /**
     * BLE maps to BLE and NFC_HCE to HCE; every other transport is rejected as WRONG_PARAMETER,
     * which each caller wraps with its own failure status.
     */
    private ConnectionType toRfType(final Transport rfType) throws ErrorException {
        switch (rfType) {
            case BLE:
                return ConnectionType.BLE;
            case NFC_HCE:
                return ConnectionType.HCE;
            default: {
                final SdkStatus sdkStatus =
                        createError(ResultCode.WRONG_PARAMETER, "RF interface not supported");
                throw new ErrorException(sdkStatus, "RF interface not supported");
            }
        }
    }

    /**
     * Picks the core lookup. Read-only files use findCard with a FileName built from size and
     * data. Other files that are active use getCard with a FileDefinitionId built from size and
     * name. Null input, or a file that is neither read-only nor active, is invalid. Read-only is
     * checked first, so a file that is both goes through findCard.
     */
    private SdkFile toFileRef(final FileInfo info) throws MobileSdkException {
        try {
            if (info == null) {
                final SdkStatus sdkStatus =
                        createError(ResultCode.FILE_INVALID, "File not valid");
                final OperationResult result = fromStatus(GENERAL_ERROR, sdkStatus);

                throw new MobileSdkException(result);
            } else if (info.isReadOnly()) {
                final FileName fileRef = new FileName(info.getSize(), info.getData());
                return core.findCard(fileRef);
            } else if (info.isActive()) {
                final FileDefinitionId fileRef = new FileDefinitionId(info.getSize(), info.getName());
                return core.getCard(fileRef);
            } else {
                final SdkStatus error =
                        createError(ResultCode.FILE_INVALID, "File not valid");
                final OperationResult result = fromStatus(GENERAL_ERROR, error);

                throw new MobileSdkException(result);
            }
        } catch (Exception old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        }
    }

    /**
     * Maps each public status to the deploy state of the same meaning; values not listed fall back
     * to unknown rather than failing. A null status throws NullPointerException from the switch.
     */
    private DeployState toDeployStatus(final FileStatus requested) {
        switch (requested) {
            case AVAILABLE:
                return DeployState.available;
            case DEPLOYED:
                return DeployState.deployed;
            case DEPLOY_IN_PROGRESS:
                return DeployState.deploy_in_progress;
            case REMOVE_IN_PROGRESS:
                return DeployState.remove_in_progress;
            case REMOVED:
                return DeployState.removed;
            case REJECTED:
                return DeployState.rejected;
            case REQUEST_ADD:
                return DeployState.request_add;
            case REQUEST_REMOVE:
                return DeployState.request_remove;
            default:
                return DeployState.unknown;
        }
    }

    /**
     * A null service is allowed and maps to UNKNOWN, which is how sendNotification without push
     * gets its type; FCM and GCM map directly and anything else fails.
     */
    private PushType toPushTokenType(final PushService serviceType) throws ErrorException {
        if (serviceType == null) {
            return PushType.UNKNOWN;
        }

        switch (serviceType) {
            case FCM:
                return PushType.FCM;
            case GCM:
                return PushType.GCM;
            default: {
                final SdkStatus sdkStatus =
                        createError(ResultCode.WRONG_PARAMETER, "Unknown Push Type");
                throw new ErrorException(sdkStatus, "Unknown Push Type");
            }
        }
    }

    // Hooks run around every public call; they do no work.
    private void enter() {
    }

    private void exit() {
    }

    /**
     * Needs started and registered before asking the core to reset. A failed check goes to
     * core.onSynchronized with its status instead of being thrown.
     */
    @Override
    public void synchronize() {
        try {
            enter();
            checkStarted();
            checkRegistered();

            core.reset();
        } catch (ErrorException e) {
            core.onSynchronized(e.getStatus());
        } finally {
            exit();
        }
    }

    @Override
    public void removeListener(final EventListener listener) {
        try {
            enter();
            // A null listener is ignored here, whereas the listener setters reject null.
            if (listener != null) {
                core.removeListener(listener);
            }
        } finally {
            exit();
        }
    }

    @Override
    public void deactivateFile(final FileInfo file) throws MobileSdkException {
        // Holds fileLock so this cannot interleave with activateFile or activateTransport.
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();
                // A non-read-only file must still be marked active to resolve, so deactivating it
                // twice fails the second time. toFileRef's MobileSdkException is not an
                // ErrorException, so it passes through with GENERAL_ERROR rather than
                // DEACTIVATE_FILE_FAILED.
                final SdkFile cardRef = toFileRef(file);
                core.deactivateFile(cardRef, false);

                // The caller's FileInfo must be an SdkFileImpl for this cast. Its flag changes
                // only after the core call returned normally.
                final SdkFileImpl old = (SdkFileImpl) file;
                old.setActive(false);
            } catch (ErrorException old) {
                final OperationResult result = toOperationResult(DEACTIVATE_FILE_FAILED, old);
                throw new MobileSdkException(result);
            } finally {
                exit();
            }
        }
    }

    /**
     * Registration is read from core.isConnected, the same test checkRegistered uses.
     */
    @Override
    public boolean isRegistered() throws MobileSdkException {
        try {
            enter();
            checkStarted();
            return core.isConnected();
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isSupported(final Transport type) throws MobileSdkException {
        try {
            enter();
            checkStarted();

            // Converting first means an unsupported transport throws here, whereas canUse answers
            // false for it.
            final ConnectionType internalRf = toRfType(type);
            return core.isAuthenticated(internalRf);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void setDefaultFile(final FileInfo data, final KeyOwner defaultType, final boolean actVal)
            throws MobileSdkException {
        try {
            enter();
            checkStarted();

            // The mode is converted before the file, so a bad mode is reported even when the file
            // is also invalid.
            final SettingLevel freedLC = toFileDefault(defaultType);
            final SdkFile fileRef = toFileRef(data);

            // actVal is passed to the core unchanged.
            core.sendCommand(fileRef, freedLC, actVal);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void activateFile(final FileInfo data) throws MobileSdkException {
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();
                final SdkFile fileRef = toFileRef(data);
                // A lookup failure from toFileRef keeps GENERAL_ERROR; only ErrorExceptions from
                // the core get ACTIVATE_FILE_FAILED.
                core.activateFile(fileRef);

                // Same cast rule as deactivateFile: the flag becomes true only once the core call
                // succeeded.
                final SdkFileImpl old = (SdkFileImpl) data;
                old.setActive(true);
            } catch (ErrorException old) {
                final OperationResult result = toOperationResult(ACTIVATE_FILE_FAILED, old);
                throw new MobileSdkException(result);
            } finally {
                exit();
            }
        }
    }

    /**
     * Needs no started check. The four arguments go straight to core.logEvent, and a
     * NullPointerException from it is wrapped the same way as an ErrorException.
     */
    @Override
    public void configureBackend(final long f, final String s, final String s1, final String s2)
            throws MobileSdkException {
        try {
            enter();
            core.logEvent(f, s, s1, s2);
        } catch (NullPointerException | ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    /**
     * Accepts non-null arrays of at most 200 bytes: an empty array and a 200-byte array pass, a
     * 201-byte array fails.
     */
    private boolean isValidLcMessage(final byte[] message) {
        if (message == null) {
            return false;
        } else {
            return (message.length <= 200);
        }
    }

    /**
     * The status object is built before the test, so it is created even when connected; only the
     * throw depends on isConnected.
     */
    private void checkRegistered() throws ErrorException {
        final String msg = "SDK is not registered.";
        final SdkStatus sdkStatus =
                createError(ResultCode.SDK_NOT_REGISTERED, msg);
        if (!core.isConnected()) {
            throw new ErrorException(sdkStatus, msg);
        }
    }

    /**
     * Shared by every listener setter, which pass their specific listener types as this base type.
     */
    private void checkListener(final EventListener listener) throws ErrorException {
        if (listener == null) {
            final SdkStatus sdkStatus =
                    createError(ResultCode.WRONG_PARAMETER, "Listener is not valid");
            throw new ErrorException(sdkStatus, "Listener is not valid");
        }
    }

    /**
     * Called first by methods that touch core state; the listener setters, removeListener,
     * isInitialized and configureBackend skip it.
     */
    private void checkStarted() throws ErrorException {
        // The core's isInitialized is the "started" signal here.
        if (!core.isInitialized()) {
            final String msg = "SDK is not started. Call start(...) at least once.";

            final SdkStatus error = createError(ResultCode.NOT_STARTED, msg);
            throw new ErrorException(error, msg);
        }
    }

    /**
     * Only validates the listener and hands it to core.setConnectionListener. There is no started
     * check, so it can be set before the core is initialized.
     */
    @Override
    public void requestIdentifier(final LegacyFileListener listener) throws MobileSdkException {
        try {
            enter();
            checkListener(listener);
            core.setConnectionListener(listener);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public boolean canUse(final Transport requested) throws MobileSdkException {
        try {
            enter();
            checkStarted();

            // Reads the core's channel flags: BLE from getBle, NFC_HCE from getHce, and any other
            // transport gives false rather than an error. A null transport throws
            // NullPointerException from the switch.
            final RfInterfaces rfList = core.getChannel();
            switch (requested) {
                case BLE:
                    return rfList.getBle();
                case NFC_HCE:
                    return rfList.getHce();
                default:
                    return false;
            }
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void activateTransport(final Transport requested) throws MobileSdkException {
        // Needs started and registered and runs under fileLock. An unsupported transport or a core
        // failure is reported as ACTIVATE_RF_INTERFACE_FAILED.
        synchronized (fileLock) {
            try {
                enter();
                checkStarted();
                checkRegistered();

                final ConnectionType rfType = toRfType(requested);
                core.authenticate(rfType);
            } catch (ErrorException old) {
                final OperationResult result = toOperationResult(ACTIVATE_RF_INTERFACE_FAILED, old);
                throw new MobileSdkException(result);
            } finally {
                exit();
            }
        }
    }

    @Override
    public void addActivationListener(final ActivationListener listener)
            throws MobileSdkException {
        try {
            enter();
            checkListener(listener);
            // Activation listeners are stored through core.setActivationListener once non-null.
            core.setActivationListener(listener);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void setLegacyDataListener(final LegacyDataListener dataListener) throws MobileSdkException {
        try {
            enter();
            checkListener(dataListener);
            // Stored through core.setSecureListener.
            core.setSecureListener(dataListener);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public List<FileInfo> getFiles(final FileStatus status) throws MobileSdkException {
        try {
            enter();
            checkStarted();

            // Unlisted statuses become DeployState.unknown and are still passed to the core, which
            // decides what that query returns.
            final DeployState requested = toDeployStatus(status);

            return core.getApplications(requested);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void sendData(final byte[] data, final FileKeyMode mode,
            final Transport connectionType) throws MobileSdkException {
        try {
            enter();
            checkStarted();
            checkRegistered();

            final app.config.FileKeyMode paraMode;
            // Checks run in this order: started, registered, mode, null data, length, then
            // transport. The MobileSdkExceptions thrown directly in this method skip the
            // ErrorException catch and already carry LC_MESSAGE_SEND_FAILED.
            switch (mode) {
                case PLAIN:
                    paraMode = app.config.FileKeyMode.PLAIN;
                    break;
                case ENCRYPTED_MACED_FILE_KEYS:
                    paraMode = app.config.FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
                    break;
                default: {
                    final SdkStatus sdkStatus =
                            createError(ResultCode.WRONG_PARAMETER, "LC message mode is not supported");
                    final OperationResult result = fromStatus(LC_MESSAGE_SEND_FAILED, sdkStatus);
                    throw new MobileSdkException(result);
                }
            }

            if (data == null) {
                final SdkStatus sdkStatus =
                        createError(ResultCode.WRONG_PARAMETER, "LC message must not be null");
                final OperationResult result = fromStatus(LC_MESSAGE_SEND_FAILED, sdkStatus);
                throw new MobileSdkException(result);
            }

            // The copy is what gets checked and sent, so later changes by the caller to data
            // cannot alter what the core receives.
            final byte[] message = data.clone();
            // data is known to be non-null here, so this only rejects arrays longer than 200
            // bytes, such as a 256-byte one.
            if (!isValidLcMessage(message)) {
                final SdkStatus sdkStatus =
                        createError(ResultCode.WRONG_PARAMETER, "LC message can not be longer than 200 bytes");
                final OperationResult result = fromStatus(LC_MESSAGE_SEND_FAILED, sdkStatus);
                throw new MobileSdkException(result);
            }

            // The transport is converted last, so a bad transport is reported only after the
            // message passed its checks.
            final ConnectionType paraConn = toRfType(connectionType);
            core.sendBytes(message, paraMode, paraConn);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(LC_MESSAGE_SEND_FAILED, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public boolean isInitialized() throws MobileSdkException {
        // Catches any Exception, not only ErrorException, and needs no started check because it is
        // that check's own query.
        try {
            enter();
            return core.isInitialized();
        } catch (Exception old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void setEnabled(final boolean enabled) throws MobileSdkException {
        try {
            enter();
            checkStarted();
            // The flag is passed to core.setEnabled once the SDK is started.
            core.setEnabled(enabled);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void addFileEventListener(final FileEventListener listener)
            throws MobileSdkException {
        try {
            enter();
            checkListener(listener);
            // File event listeners are stored through core.setPairingListener.
            core.setPairingListener(listener);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    @Override
    public void setErrorListener(final ResetListener listener) throws MobileSdkException {
        try {
            enter();
            checkListener(listener);
            // Reset listeners are stored through core.setStatusListener.
            core.setStatusListener(listener);
        } catch (ErrorException old) {
            final OperationResult result = toOperationResult(GENERAL_ERROR, old);
            throw new MobileSdkException(result);
        } finally {
            exit();
        }
    }

    /**
     * Like synchronize and setPassword this never throws; failures go to core as a status.
     */
    @Override
    public void close() {
        try {
            enter();
            checkStarted();

            // A not-started error, or any ErrorException raised in this try, is given to
            // core.onUnregistered rather than thrown.
            core.disconnect();
        } catch (ErrorException e) {
            core.onUnregistered(e.getStatus());
        } finally {
            exit();
        }
    }

    @Override
    public void setPassword(final String password) {
        try {
            enter();
            checkStarted();

            // The password is passed to core.setLabel; errors go to core.onRegisterComplete with
            // their status.
            core.setLabel(password);
        } catch (ErrorException e) {
            core.onRegisterComplete(e.getStatus());
        } finally {
            exit();
        }
    }

    @Override
    public void sendNotification(
            final String target,
            final NotificationType mode) {
        // Passes no push token and no push service, which toPushTokenType maps to
        // PushType.UNKNOWN.
        sendNotificationWithPush(target, mode, null, null);
    }

    /**
     * Registers with the core through connect, needing only a started SDK. SMS and EMAIL map
     * directly; every other notification type becomes ConfirmationMethod.NONE instead of failing.
     */
    public void sendNotificationWithPush(
            final String target,
            final NotificationType mode,
            final String pushToken,
            final PushService pushService) {
        try {
            enter();
            checkStarted();

            final ConfirmationMethod internalMode;
            switch (mode) {
                case SMS:
                    internalMode = ConfirmationMethod.SMS;
                    break;
                case EMAIL:
                    internalMode = ConfirmationMethod.EMAIL;
                    break;
                default:
                    internalMode = ConfirmationMethod.NONE;
                    break;
            }

            PushType pushType;
            try {
                // A conversion error is replaced by a general "Unknown Push Token type" status and
                // reported through onRegistrationFailed. The method then returns without
                // connecting, and finally still runs exit.
                pushType = toPushTokenType(pushService);
            } catch (ErrorException e) {
                final SdkStatus sdkStatus =
                        createError(ResultCode.GENERAL_ERROR, "Unknown Push Token type");
                core.onRegistrationFailed(sdkStatus);

                return;
            }

            // Both RF interfaces are requested as enabled on every registration, whatever the
            // caller's arguments.
            final RfInterfaces rfTypes = new RfInterfaces(true, true);

            core.connect(target, pushToken, pushType, rfTypes, internalMode);
        } catch (ErrorException e) {
            // A failed started check, or an ErrorException from connect, is reported through
            // onRegistrationFailed instead of thrown.
            core.onRegistrationFailed(e.getStatus());
        } finally {
            exit();
        }
    }
}
