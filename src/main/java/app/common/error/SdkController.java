/*
 * Implements the SDK's core interface by coordinating a plugin connection service, persistent
 * storage, a file manager, a channel state manager, a device-info upload queue, a message buffer
 * and a backend client, and by turning their checked exceptions into ErrorException with the
 * failing status. The calls must come in order: finish() builds the helpers and backend,
 * initialize() supplies the Context, and logEvent() then creates the plugin and storage on its
 * first successful call and restores any saved registration. Registration runs from connect
 * through backend callbacks (onRegistrationInitiated, setLabel, onRegistered) into
 * completeRegistration, which rewrites storage; disconnect and onUnregistered wipe it again
 * through cleanUp. The active, connectedFlag, needsRecovery and deviceInfoSending flags carry
 * state between synchronization and upload callbacks.
 */
package app.common.error;

import android.content.Context;

import app.record.CardRecord;
import app.backend.model.ConfirmationMethod;
import app.record.RecordRequest;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.DeviceInfo;
import app.config.FileKeyMode;
import app.config.HwStatus;
import app.config.SettingLevel;
import app.device.DeviceInfoError;
import app.device.DeviceInfoQueue;
import app.types.ErrorCode;
import app.file.manager.FileManagerException;
import app.file.manager.FileManager;
import app.listeners.CallbackDispatcher;
import app.message.buffer.BufferException;
import app.message.buffer.MessageBuffer;
import app.plugin.api.ConnectionService;
import app.plugin.api.ConnectionTask;
import app.plugin.bridge.PluginWrapper;
import app.plugin.api.KeyId;
import app.plugin.message.FileId;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkStatus;
import app.plugin.message.SecurityCategory;
import app.plugin.request.DeployState;
import app.plugin.request.DeviceRole;
import app.plugin.request.EndpointType;
import app.plugin.request.FileDefinitionId;
import app.plugin.request.FileName;
import app.plugin.request.LcMessage;
import app.plugin.request.OsType;
import app.plugin.request.Priority;
import app.plugin.request.PushType;
import app.plugin.request.SdkFile;
import app.plugin.request.SubFile;
import app.push.backend.PushBackendClient;
import telmerex.sdk.api.listener.ActivationListener;
import telmerex.sdk.api.listener.EventListener;
import telmerex.sdk.api.listener.FileEventListener;
import telmerex.sdk.api.listener.LegacyDataListener;
import telmerex.sdk.api.listener.LegacyFileListener;
import telmerex.sdk.api.listener.ResetListener;
import telmerex.sdk.api.model.FileInfo;
import telmerex.sdk.callback.SdkException;
import telmerex.sdk.callback.SdkCallback;
import app.storage.manager.ManagerException;
import app.storage.manager.StorageManager;
import app.transport.channel.ChannelException;
import app.transport.channel.ChannelStateManager;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Most methods delegate to a single helper and only add error wrapping; the registration,
 * synchronization and device-info methods keep state in the fields below across callbacks.
 */
public class SdkController implements CoreInterface {

    /**
     * Created in logEvent on its first run, so it is null before logEvent succeeds once.
     */
    private  ConnectionService pluginManager;

    /**
     * Also created and initialised in the first logEvent run, after the plugin has started.
     */
    private  StorageManager storage;

    /**
     * Built in finish() together with the other helpers, each of which gets this controller as its
     * callback target.
     */
    private  CallbackDispatcher eventNotifier;

    private  FileManager fileManager;

    private  ChannelStateManager interfaceManager;

    /**
     * Created in finish(); configureBackend gives it keys and certificates on every logEvent call.
     */
    private  SdkCallback backend;

    private  DeviceInfoQueue deviceInfoManager;

    private  MessageBuffer lcMessageManager;

    /**
     * Set by reset and cleared by onSynchronized; while it is true, reset returns right after
     * flushing the device-info queue.
     */
    private        boolean               active;
    /**
     * Value passed to backend.onSynchronized; onSynchronized always sets it back to false.
     */
    private        boolean               connectedFlag;
    /**
     * True from setCardProfile until onDeviceInfoUpdated, so sendDeviceInfo only queues while an
     * upload is under way.
     */
    private        boolean               deviceInfoSending;
    private        boolean               registrationPending;
    /**
     * In-memory copy of the stored registration flag; isConnected returns this field and never
     * reads storage.
     */
    private        boolean               registrationDone;
    /**
     * Set by a failed synchronization while connected, or by checkMetaData when a plugin entry has
     * no active file; the next reset consumes it.
     */
    private        boolean               needsRecovery;
    /**
     * Only the constructor assigns it, so configureBackend always passes true here.
     */
    private        boolean               sdkEnabled;
    private        boolean               initialized;
    /**
     * Holds the last failure from setBackendListener until getReaderConfig reads and clears it.
     */
    private        FileManagerException         lastFileError;

    /**
     * Identifier used for addressing and for stored messages; loadSettings takes it from the
     * stored timestamp, storeMobileAppId from the caller.
     */
    private        long                  mobileAppId;
    /**
     * Token from onRegistrationInitiated; onRegistered later stores it as the salt through
     * setStoredData.
     */
    private        String                pendingRegistrationToken;
    /**
     * Interfaces the caller passed to connect; onRegistered stores them as the registered (active)
     * set.
     */
    private        RfInterfaces          registeredInterfaces;
    /**
     * Interfaces the plugin reported at connect time; onRegistered stores them as the supported
     * set.
     */
    private        RfInterfaces          pendingInterfaces;
    private        String                pendingUrl;
    /**
     * Push type from connect, kept for storePushToken in completeRegistration.
     */
    private        PushType              pendingPushToken;
    /**
     * Returned by getReaderName and written with every inbound message in transmit.
     */
    private        String                deviceId;
    /**
     * Holds the appId from the latest logEvent call; it is sent to the backend in connect and
     * stored as the mobile app id at registration.
     */
    private        long                  pluginTimeout;
    /**
     * Single-permit lock: startScan takes the permit and start() gives it back.
     */
    private        Semaphore             pluginLock;
    private        Context               context;

    /**
     * Tokens and the device id start as empty strings rather than null, so getHardwareId returns
     * an empty string until a registration has been initiated or cleared.
     */
    public SdkController() {
        context = null;
        pendingRegistrationToken = "";
        registeredInterfaces = null;
        pendingInterfaces = null;
        pendingUrl = null;
        pendingPushToken = null;
        deviceId = "";
        mobileAppId = 0L;
        pluginTimeout = 0L;
        active = false;
        connectedFlag = false;
        deviceInfoSending = false;
        registrationPending = false;
        registrationDone = false;
        needsRecovery = false;
        sdkEnabled = true;
        lastFileError = null;
        initialized = false;
        pluginLock = new Semaphore(1);
    }

    /**
     * When storage reports a registration, reloads the device id, mobile app id, files and message
     * counter, sends the device id to the plugin, then checks plugin entries against files. Files
     * are reloaded first because checkMetaData and checkFiles read them from fileManager. Without
     * a stored registration it only clears the in-memory flag and id.
     */
    private void restoreState() throws ErrorException {
        if (isRegisteredStored()) {
            registrationDone = true;
            deviceId = getStoredSettings();
            loadSettings();
            loadFilesFromStorage();
            try {
                // A buffer failure here ends the restore, so the device-id push and the two
                // consistency checks after it do not run.
                lcMessageManager.refresh();
            } catch (BufferException e3) {
                throw new ErrorException(e3.getStatus(), "Error while setting lc Message counter");
            }
            configureDeviceId();
            checkMetaData();
            checkFiles();
            return;
        }
        registrationDone = false;
        deviceId = "";
    }

    // Production backend hosts use the production certificate set, all others the non-production one
    private Certificate[] loadCertificates() {
        boolean isProductionHost = false;
        try {
            // The host comes from the backend's session id parsed as a URL; any parse error leaves
            // the flag false, so the non-production certificates are chosen.
            isProductionHost = Pattern.matches("(?i)^(.+?\\.)*(api|developer|www)\\.sdkcloud\\.example\\.?$", new URL(backend.getSessionId()).getHost());
        } catch (Exception e) {
        }
        try {
            return isProductionHost ? storage.getProductionCerts() : storage.getNonProductionCerts();
        } catch (ManagerException e2) {
            // A storage failure gives an empty certificate array, not an exception, so
            // configureBackend still goes ahead.
            return new Certificate[0];
        }
    }

    /**
     * Used by logEvent when storage is dirty: rebuilds the remote-side info, forces it and queues
     * it, dropping any error so startup carries on.
     */
    private void refreshDeviceInfo() {
        try {
            DeviceInfo current = getSessionInfo();
            current.setForced(true);
            sendDeviceInfo(current);
        } catch (Exception e) {

        }
    }

    /**
     * Wipes files, channel state and storage, and empties the upload queue, before writing the new
     * registration values, so nothing from an earlier registration survives. storeMobileAppId only
     * writes while unregistered; cleanUp has just cleared registrationDone, so the timestamp is
     * stored here. The salt goes to the device serial and deviceId, the device identifier to the
     * api key slot, and the cloud id to the device id slot.
     */
    private void completeRegistration(long timestamp, String salt, String deviceIdentifier, PushType pushToken, RfInterfaces supportedInterfaces, RfInterfaces activeInterfaces, String cloudId) throws ErrorException {
        cleanUp();
        clearDeviceInfo();
        storeMobileAppId(timestamp);
        setStoredData(salt);
        storeDeviceSerial(deviceIdentifier);
        storePushToken(pushToken);
        storeData(cloudId);
        storeSupportedRfInterfaces(supportedInterfaces);
        storeRegisteredInterfaces(activeInterfaces);
        storeRegistrationDone(true);
        storeOsType(OsType.ANDROID);
        // Falls back to UNKNOWN when storage cannot report its protection level, so registration
        // still completes.
        SecurityCategory securityCategory = SecurityCategory.UNKNOWN;
        try {
            securityCategory = storage.getProtectionLevel();
        } catch (Exception e) {
        }
        storeSecurityCategory(securityCategory);
        // Reloads the in-memory fields from what was just written; configureDeviceId after it
        // sends the device id to the plugin once more.
        restoreState();
        configureDeviceId();
    }

    /**
     * Runs from logEvent when the database is usable and a registration is stored. It records the
     * given interfaces as registered and the plugin's interfaces as supported, restores state,
     * then queues the local device info marked as forced.
     */
    private void startDeviceSession(RfInterfaces supportedInterfaces) throws ErrorException {
        storeRegisteredInterfaces(supportedInterfaces);
        storeSupportedRfInterfaces(getChannel());
        storeOsType(OsType.ANDROID);
        restoreState();
        configureDeviceId();
        DeviceInfo deviceInfo = getCurrentCard();
        deviceInfo.setForced(true);
        sendDeviceInfo(deviceInfo);
    }

    @Override
    public void reset() {
        try {
            try {
                // A flush failure is dropped so synchronization still starts.
                deviceInfoManager.flushQueue();
            } catch (DeviceInfoError e) {
            }
            if (active) {
                return;
            }
            // A sync failure while connected sets needsRecovery in onSynchronized. The next reset
            // then reports connectedFlag as true to the backend once and clears the flag.
            if (needsRecovery) {
                connectedFlag = true;
                needsRecovery = false;
            }
            // Set before the backend call; if the backend throws, onSynchronized clears it again
            // and tells listeners.
            active = true;
            backend.onSynchronized(connectedFlag);
            notifyStarted();
        } catch (SdkException e2) {

            onSynchronized(e2.getStatus());
        }
    }

    @Override
    public String getVersion() {
        // Fixed version string; finish sends it to the backend and getSdkVersionBase64 encodes it
        // for the plugin.
        return "2.4.4.0";
    }

    @Override
    public void onRegistrationFailed(SdkStatus status) {
        // Clearing both makes setLabel reject passwords and getHardwareId throw until a new
        // registration is initiated.
        registrationPending = false;
        pendingRegistrationToken = null;
        eventNotifier.notifyRegistered(status);
    }

    @Override
    public void setActivationListener(ActivationListener activationListener) {
        eventNotifier.addRegistrationListener(activationListener);
    }

    @Override
    public DeviceInfo getSessionInfo() throws ErrorException {
        try {
            // Builds the remote-side view of the device info; onDeviceInfoUpdated diffs it against
            // the entry just sent.
            return deviceInfoManager.buildRemoteInfo();
        } catch (DeviceInfoError e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void selectCard(SdkFile sdkFile) throws ErrorException {
        fileManager.refreshFile(sdkFile);
    }

    @Override
    public void setCommandHandler(telmerex.sdk.api.model.Priority bleOutputPower) throws ErrorException {
        // Maps the public power enum onto the request Priority; for example MEDIUM becomes
        // Priority.medium, and any other value raises WRONG_PARAMETER before storage is touched.
        Priority region;
        switch (bleOutputPower) {
            case HIGH:
                region = Priority.high;
                break;
            case MEDIUM:
                region = Priority.medium;
                break;
            case LOW:
                region = Priority.low;
                break;
            case ULTRALOW:
                region = Priority.ultralow;
                break;
            default:
                throw new ErrorException(CoreUtils.createError(ResultCode.WRONG_PARAMETER, "Unknown value " + bleOutputPower), "Error while setting BLE output power");
        }
        try {
            // The value is stored even when BLE is unsupported, and the plugin is only told when
            // BLE is supported; configurePlugin sends the stored value again at startup.
            storage.setRegion(region);
            if (interfaceManager.isSupported(ConnectionType.BLE)) {
                pluginManager.registerObserver(KeyId.POWER_LEVEL, region.toString());
            }
        } catch (ConnectionTask | ManagerException | ChannelException e3) {

            throw new ErrorException(e3.getStatus(), "Error while setting BLE output power", e3);
        }
    }

    @Override
    public void startScan() throws ErrorException {
        try {
            // Waits up to 5000 ms for the single permit held between startScan and start(); a
            // timeout or interruption ends in a GENERAL_ERROR.
            if (!pluginLock.tryAcquire(5000L, TimeUnit.MILLISECONDS)) {
                throw new ErrorException(CoreUtils.createError(ResultCode.GENERAL_ERROR, "Error"), "Error while acquire lock for plugin operation ");
            }
        } catch (Exception e2) {
            throw new ErrorException(CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e2), "Error while acquire lock for plugin operation ", e2);
        }
    }

    @Override
    public JSONArray getCardsJson() throws ErrorException {
        try {
            // Reads stored message rows as JSON; a storage failure is wrapped with its own status.
            return storage.getTableRows();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while fetch pending LC Message");
        }
    }

    @Override
    public void sendCommand(SdkFile sdkFile, SettingLevel settingLevel, boolean isDefault) throws ErrorException {
        try {
            // Passes the file, level and default flag straight to the file manager.
            fileManager.applyDefaultSetting(sdkFile, settingLevel, isDefault);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while setting file default mode to file " + sdkFile, e);
        }
    }

    @Override
    public void storeCard(LcMessage lcMessage) throws ErrorException {
        try {
            // Persists the message through storage; only storage errors are wrapped.
            storage.setDeviceState(lcMessage);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while store LC Message");
        }
    }

    @Override
    public String getSessionId() throws ErrorException {
        try {
            return storage.getSecret();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void onRegisterComplete(SdkStatus status) {
        // Only forwards the status to the registration-change listeners; no controller state
        // changes.
        eventNotifier.notifyRegistrationChanged(status);
    }

    @Override
    public void removeCard(SdkFile sdkFile) {
        eventNotifier.notifyCardDetected(sdkFile);
    }

    @Override
    public void onDeviceInfoUpdated(SdkStatus status) {

        try {
            // Entry at the head of the upload queue, the one just sent; with no current entry the
            // method only clears the sending flag.
            DeviceInfo current = deviceInfoManager.getCurrent();
            if (current != null) {

                if (!status.isOk()) {
                    // A failed upload goes back to the front so it is retried before newer
                    // entries; the finally block still clears the flag.
                    deviceInfoManager.enqueueFirst(current);
                    return;
                } else {
                    // Storage reporting dirty is closed before the diff is taken.
                    if (storage.isDirty()) {
                        storage.closeDatabase();
                    }
                    // The diff keeps the fields where the remote view and the sent entry differ;
                    // each non-null field is then written to its storage slot, for example a
                    // changed push token goes to the api key slot.
                    DeviceInfo diff = DeviceInfo.diff(getSessionInfo(), current);
                    if (diff.hasData()) {
                        if (diff.getPhoneVendor() != null) {
                            storage.setDeviceName(diff.getPhoneVendor());
                        }
                        if (diff.getPhoneModel() != null) {
                            storage.setPhoneModel(diff.getPhoneModel());
                        }
                        if (diff.getPhoneOsVersion() != null) {
                            storage.setFirmwareVersion(diff.getPhoneOsVersion());
                        }
                        if (diff.getSdkVersion() != null) {
                            storage.setAccountId(diff.getSdkVersion());
                        }
                        if (diff.getPushType() != null) {
                            storage.setPushType(diff.getPushType());
                        }
                        if (diff.getPushToken() != null) {
                            storage.setApiKey(diff.getPushToken());
                        }
                        if (diff.getInterfaces() != null) {
                            storage.setConnectionConfig(diff.getInterfaces());
                        }
                        if (diff.getOsType() != null) {
                            storage.setLogLevel(diff.getOsType());
                        }
                        if (diff.getSecurityCategory() != null) {
                            storage.setProtection(diff.getSecurityCategory());
                        }
                    }
                    // Cleared before flushing so the flush can start the next queued upload.
                    deviceInfoSending = false;
                    deviceInfoManager.flushQueue();
                }
            }
        } catch (DeviceInfoError | ManagerException | ErrorException e) {
        } finally {
            deviceInfoSending = false;
        }
    }

    @Override
    public List<FileInfo> getApplications(DeployState deployState) throws ErrorException {
        try {
            // Lists files in the given deploy state; file manager errors are wrapped with their
            // status.
            return fileManager.listFilesByState(deployState);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting files", e);
        }
    }

    @Override
    public void authenticate(ConnectionType connectionType) throws ErrorException {
        try {
            // Enables id addressing on the given interface with the current mobileAppId, so the id
            // must already be loaded or stored.
            interfaceManager.enableIdMode(mobileAppId, AddressingMode.MobileAppIdMode, connectionType);
        } catch (ChannelException e) {
            throw new ErrorException(e.getStatus(), "Error while activating the interface", e);
        }
    }

    @Override
    public void transmit(byte[] lcResponse, ConnectionType connectionType, FileName fileIdentifier) throws ErrorException {

        try {
            // Stores an inbound reader response tagged with the host role, the LCPROJ endpoint,
            // the current mobile app id and deviceId.
            lcMessageManager.add(DeviceRole.HOST, EndpointType.LCPROJ, fileIdentifier, mobileAppId, getReaderName(), connectionType, lcResponse);
        } catch (BufferException e) {
            throw new ErrorException(e.getStatus(), "Error while store LC message from reader");
        }
    }

    @Override
    public String getLastError() throws ErrorException {
        try {
            // Reads the app key value from storage, despite the method name; storage errors are
            // wrapped.
            return storage.getAppKey();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return initialized;
    }

    @Override
    public void setStatusListener(ResetListener sdkInitListener) {
        eventNotifier.addClientListener(sdkInitListener);
    }

    @Override
    public void deleteCard(SdkFile sdkFile) throws ErrorException {
        try {
            // Forwards the file to storage.addEntry and wraps storage errors with the file in the
            // message.
            storage.addEntry(sdkFile);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while removing file " + sdkFile, e);
        }
    }

    @Override
    public String getStatus() throws ErrorException {
        try {
            // Reads the user id slot from storage; failures are wrapped.
            return storage.getUserId();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting the SDK version from storage", e);
        }
    }

    @Override
    public SdkFile findCard(FileName fileIdentifier) throws ErrorException {
        try {
            // Looks the file up by name through the file manager; lookup failures are wrapped.
            return fileManager.findByFileName(fileIdentifier);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting file " + fileIdentifier, e);
        }
    }

    @Override
    public void activateCard(SdkFile sdkFile) {
        // Hands the file to the channel state manager; no error is raised here.
        interfaceManager.updateRecord(sdkFile);
    }

    @Override
    public void finish() throws ErrorException {
        try {
            // Every helper is rebuilt against this controller, so a second call replaces the
            // earlier instances; this must run before logEvent, which uses interfaceManager and
            // backend.
            eventNotifier = new CallbackDispatcher(this);
            fileManager = new FileManager(this);
            interfaceManager = new ChannelStateManager(this);
            deviceInfoManager = new DeviceInfoQueue(this);
            lcMessageManager = new MessageBuffer(this);
            backend = new PushBackendClient();
            // Registers this controller as the backend's event target before reporting the
            // version.
            backend.onEvent(this);
            backend.onUnregistered(getVersion());
        } catch (SdkException e) {
            throw new ErrorException(e.getStatus(), "Error while initialize the SDK", e);
        }
    }

    @Override
    public void onSynchronized(SdkStatus sdkStatus) {
        // For example, connected with a failing status sets needsRecovery, so the next reset sends
        // connectedFlag true to the backend once.
        if (!sdkStatus.isOk() && connectedFlag) {
            needsRecovery = true;
        }
        // Both flags are cleared on every outcome, so reset can start a new synchronization.
        connectedFlag = false;
        active = false;
        eventNotifier.notifySynchronized(sdkStatus);
    }


    @Override
    public JSONArray getFilesJson() throws ErrorException {
        try {
            // Exports the buffered messages as JSON; buffer failures are wrapped.
            return lcMessageManager.exportJson();
        } catch (BufferException e) {
            throw new ErrorException(e.getStatus(), "Error while fetch pending Lc Messages");
        }
    }

    @Override
    public boolean isAuthenticated(ConnectionType connectionType) throws ErrorException {
        try {
            // Asks the channel state manager whether the interface is active; channel errors are
            // wrapped.
            return interfaceManager.isActive(connectionType);
        } catch (ChannelException e) {
            throw new ErrorException(e.getStatus(), "Error while check if the interface is activated", e);
        }
    }

    public void sendStoredDeviceInfo() throws ErrorException {
        // Queues the locally built device info without the forced flag.
        sendDeviceInfo(getCurrentCard());
    }

    @Override
    public synchronized void initialize(Context context) {
        this.context = context;
    }

    /**
     * Checks every device the plugin lists against the active files. The first entry with no
     * active file stops the scan and sets needsRecovery, so the next reset reports connected. For
     * example, with three plugin entries where the second is missing, the third is never checked.
     */
    public void checkMetaData() throws ErrorException {
        try {
            ArrayList<FileId> devices = pluginManager.listDevices();
            boolean shouldRetry = false;
            Iterator<FileId> it = devices.iterator();
            while (it.hasNext()) {
                try {
                    fileManager.findActiveByName(it.next());
                } catch (FileManagerException e) {
                    shouldRetry = true;
                    break;
                }
            }
            if (shouldRetry) {
                needsRecovery = true;
            }
        } catch (ConnectionTask e2) {
            throw new ErrorException(e2.getStatus(), "Error while checking meta data ", e2);
        } catch (Exception e3) {
            // Any other runtime failure during the scan becomes a GENERAL_ERROR carrying the
            // cause.
            throw new ErrorException(CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e3), "Error while checking meta data", e3);
        }
    }

    @Override
    public FileManagerException getReaderConfig() {
        // Read-and-clear: a second call with no new failure in between returns null.
        FileManagerException fileException = lastFileError;
        lastFileError = null;
        return fileException;
    }

    /**
     * For every file with an identifier, asks the plugin for its scan result and marks the file
     * removable when the result is non-empty. A FILE_NOT_FOUND reply leaves shouldRemove at its
     * initial true, so such files are marked too; any other plugin error is rethrown and stops the
     * loop.
     */
    public void checkFiles() throws ErrorException {
        try {
            Iterator<SdkFile> it = fileManager.getFiles().iterator();
            while (it.hasNext()) {
                SdkFile next = it.next();
                if (next.hasFileIdentifier()) {
                    FileId fileId = new FileId(next.getFileIdentifier().getProjectId(), next.getFileIdentifier().getFileId());
                    boolean shouldRemove = true;
                    try {
                        shouldRemove = !pluginManager.toScanResult(fileId).isEmpty();
                    } catch (ConnectionTask e) {
                        if (e.getStatus().getReason().getCode() != ErrorCode.FILE_NOT_FOUND.getCode()) {
                            // Rethrown with the same status so the outer catch wraps it as a file
                            // check error.
                            throw new ConnectionTask(e.getStatus());
                        }
                    }
                    if (shouldRemove) {
                        fileManager.markRemovable(next);
                    }
                }
            }
        } catch (FileManagerException | ConnectionTask e2) {
            throw new ErrorException(e2.getStatus(), "Error while checking files ", e2);
        } catch (Exception e3) {
            throw new ErrorException(CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error", e3), "Error while checking files", e3);
        }
    }

    @Override
    public void onDataReceived(byte[] lcMessage, FileKeyMode connectionType, ConnectionType connectionState) {
        // Forwards received data with its key mode and connection type to the listeners.
        eventNotifier.notifyDataReceived(lcMessage, connectionType, connectionState);
    }

    @Override
    public void updateCard(SdkFile sdkFile, ConnectionType connectionType, long appId, long fileId) {
        // Passes the file change with its app and file ids to the listeners unchanged.
        eventNotifier.notifyCardChanged(sdkFile, connectionType, appId, fileId);
    }

    public void clearDeviceInfo() {
        // Empties the upload queue without sending; completeRegistration calls it so no entry from
        // an earlier registration is uploaded.
        deviceInfoManager.clearQueue();
    }

    @Override
    public void removeListener(EventListener listener) {
        // Removes a listener from the dispatcher.
        eventNotifier.removeListener(listener);
    }

    /**
     * Resets files and channel state, clears the registration flag and device id, stops the plugin
     * scan, then wipes storage and reopens it at its current protection level. The first failing
     * step ends the sequence, so later steps do not run.
     */
    public void cleanUp() throws ErrorException {
        try {
            fileManager.clear();
            interfaceManager.reset();
            registrationDone = false;
            deviceId = "";
            pluginManager.stopScan();
            storage.clearAll();
            storage.openStorage(storage.getProtectionLevel());
        } catch (ManagerException | ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while clean up", e);
        }
    }

    @Override
    public boolean isReady() {
        // Reports whether the channel state manager is running, as toggled by setEnabled.
        return interfaceManager.isRunning();
    }

    /**
     * Replays stored settings to the plugin: region and retry count go only when BLE is supported,
     * and the base64 version is always sent. logEvent calls it before restoreState.
     */
    public void configurePlugin() throws ErrorException {
        try {
            Priority region = storage.getRegion();
            if (interfaceManager.isSupported(ConnectionType.BLE)) {
                pluginManager.registerObserver(KeyId.POWER_LEVEL, region.toString());
            }
            int retryCount = storage.getRetryCount();
            if (interfaceManager.isSupported(ConnectionType.BLE)) {
                pluginManager.registerObserver(KeyId.RSSI, Integer.toString(retryCount));
            }
            pluginManager.registerObserver(KeyId.SDK_VERSION, getSdkVersionBase64());
        } catch (ConnectionTask | ManagerException | ChannelException e2) {
            throw new ErrorException(e2.getStatus(), "Error while configure plugin", e2);
        }
    }

    @Override
    public void setConnectionListener(LegacyFileListener connectionObserver) {
        eventNotifier.addSessionListener(connectionObserver);
    }

    public void configureDeviceId() throws ErrorException {
        try {
            // Sends the storage status value to the plugin as the DEVICE_ID key.
            pluginManager.registerObserver(KeyId.DEVICE_ID, getStoredData());
        } catch (ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while configure plugin", e);
        }
    }

    @Override
    public String getFirmwareVersion() throws ErrorException {
        try {
            // Reads the salt slot from storage; failures are wrapped.
            return storage.getSalt();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public void activateFile(SdkFile sdkFile) throws ErrorException {
        try {
            // Delegates activation to the file manager and wraps its failure with the file in the
            // message.
            fileManager.activateFile(sdkFile);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while activate file " + sdkFile, e);
        }
    }

    public String getStoredData() throws ErrorException {
        try {
            // Reads the status slot, which configureDeviceId sends to the plugin.
            return storage.getStatus();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void connect(String clientUrl, String salt, PushType pushType, RfInterfaces interfaces, ConfirmationMethod confirmationMethod) {
        try {
            // Both interface sets and the push type are kept until onRegistered reads them; the
            // plugin query can throw, and then onRegistrationFailed reports the error.
            registeredInterfaces = interfaces;
            pendingInterfaces = getChannel();
            // The salt argument is what onRegistered later stores as the device serial.
            pendingUrl = salt;
            pendingPushToken = pushType;
            // Sends the appId from the latest logEvent call, the salt, push type, client URL,
            // plugin interfaces and confirmation method to the backend; the outcome arrives later
            // through callbacks.
            backend.onTransactionResult(pluginTimeout, salt, pushType, clientUrl, pendingInterfaces, confirmationMethod);
        } catch (ErrorException | SdkException e2) {
            onRegistrationFailed(e2.getStatus());
        }
    }

    public String getStoredSettings() throws ErrorException {
        try {
            // Cloud id slot; restoreState loads deviceId from it.
            return storage.getCloudId();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public List<SdkFile> listCards() throws ErrorException {
        // Returns the file manager's pending list directly.
        return fileManager.getPendingFiles();
    }

    public boolean isRegisteredStored() throws ErrorException {
        try {
            // The stored flag restoreState, logEvent and startDeviceSession use to decide whether
            // a registration exists.
            return storage.isFirstRun();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieve stored data", e);
        }
    }

    @Override
    public void open() throws ErrorException {
        try {
            // Marks buffered messages pending; buffer failures are wrapped.
            lcMessageManager.resize();
        } catch (BufferException e) {
            throw new ErrorException(e.getStatus(), "Error while mark LC messages pending");
        }
    }

    @Override
    public void startCardSession(ConnectionType connectionType, HwStatus hwStatus) {
        // The channel state is updated before listeners are told, so a listener that queries state
        // sees the new value.
        interfaceManager.updateState(connectionType, hwStatus);
        eventNotifier.notifyHardwareStateChanged(connectionType, hwStatus);
    }

    public String getSdkVersionBase64() throws ErrorException {
        try {
            // Encodes the version string through CoreUtils; configurePlugin sends the result as
            // SDK_VERSION.
            return CoreUtils.ipToBase64(getVersion());
        } catch (SdkException e) {
            throw new ErrorException(e.getStatus(), "Error while converting sdk version to base64", e);
        }
    }

    @Override
    public RfInterfaces getChannel() throws ErrorException {
        try {
            // Interfaces reported by the plugin, as opposed to getCommunicationChannel, which
            // reads them from storage.
            return pluginManager.getDeviceStatus();
        } catch (ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while the supported interfaces from plugin", e);
        }
    }

    @Override
    public void updateCardData(SdkFile sdkFile, ConnectionType connectionType, long appId, long fileId) {
        // Forwards the file update with its ids to the listeners.
        eventNotifier.notifyCardUpdated(sdkFile, connectionType, appId, fileId);
    }

    public void notifyStarted() {
        // Notifies listeners through the dispatcher's client-stopped call, even though reset calls
        // it after starting.
        eventNotifier.notifyClientsStopped();
    }

    @Override
    public PushType getAppSettings() throws ErrorException {
        try {
            // Stored push type, which storePushToken writes at registration.
            return storage.getPushType();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public SecurityCategory getStatusInfo() {
        // Reads the protection level straight from storage, with no error wrapping.
        return storage.getProtectionLevel();
    }

    public void loadFilesFromStorage() throws ErrorException {
        try {
            // Reloads the file manager's files from storage; restoreState does this before the
            // consistency checks.
            fileManager.reloadFiles();
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while loading files from storage", e);
        }
    }

    @Override
    public String getSerialNumber() throws ErrorException {
        try {
            // Reads the device id slot, which storeData fills with the cloud id.
            return storage.getDeviceId();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting push token", e);
        }
    }

    @Override
    public void setPairingListener(FileEventListener fileObserver) {
        // Registers a file event listener with the dispatcher.
        eventNotifier.addTransactionListener(fileObserver);
    }

    public void loadSettings() throws ErrorException {
        try {
            // Loads mobileAppId from the stored timestamp, the value storeMobileAppId writes.
            mobileAppId = storage.getTimestamp();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while loading settings from storage", e);
        }
    }

    @Override
    public void close() {
        // Passes the reset to the dispatcher only; controller flags are unchanged.
        eventNotifier.onReset();
    }

    @Override
    public SecurityCategory getDeviceInfo() throws ErrorException {
        try {
            // Keystore level from storage, separate from the protection level getStatusInfo
            // returns.
            return storage.getKeystoreLevel();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error getting security category", e);
        }
    }

    @Override
    public String getProperty(String key) throws ErrorException {
        try {
            // Any plugin failure, checked or not, becomes a GENERAL_ERROR.
            return pluginManager.resolveName(key);
        } catch (Exception e) {
            throw new ErrorException(CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error while communicate with the plugin", e), "Error while communicate with the plugin");
        }
    }

    @Override
    public void setSecureListener(LegacyDataListener legacyDataListener) {
        // Registers a legacy data listener with the dispatcher.
        eventNotifier.addTagListener(legacyDataListener);
    }

    public void storeMobileAppId(long appId) throws ErrorException {
        try {
            // Writes only while unregistered; once registered the id comes from storage through
            // loadSettings, so for example logEvent with a new appId on a registered device leaves
            // mobileAppId unchanged.
            if (!isConnected()) {
                storage.setLastUpdate(appId);
                mobileAppId = appId;
            }
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error storing mobile app id", e);
        }
    }

    @Override
    public void setTimeout(int bleRssiThreshold) throws ErrorException {
        // Accepts -128 to 127; for example -70 is stored and sent, 200 raises WRONG_PARAMETER.
        // Unlike configurePlugin, the plugin gets the value whether or not BLE is supported.
        if (bleRssiThreshold > Byte.MAX_VALUE || bleRssiThreshold < Byte.MIN_VALUE) {
            throw new ErrorException(CoreUtils.createError(ResultCode.WRONG_PARAMETER, "RSSI out of range"), "Error while setting RSSI threshold");
        }
        try {
            storage.setTxPower(bleRssiThreshold);
            pluginManager.registerObserver(KeyId.RSSI, Integer.toString(bleRssiThreshold));
        } catch (ConnectionTask | ManagerException e2) {
            throw new ErrorException(e2.getStatus(), "Error while setting RSSI threshold", e2);
        }
    }

    @Override
    public void deactivateFile(SdkFile sdkFile, boolean skipStateCheck) throws ErrorException {
        try {
            // The skip flag is passed unchanged to the file manager.
            fileManager.deactivateFile(sdkFile, skipStateCheck);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while deactivate file " + sdkFile, e);
        }
    }

    @Override
    public SdkFile findCardById(FileId fileId) throws ErrorException {
        try {
            // Looks up the active file for the given id, the same lookup checkMetaData uses.
            return fileManager.findActiveByName(fileId);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error getting file with filename " + fileId, e);
        }
    }

    @Override
    public boolean waitForEvent(long retryCount, AddressingMode addressingMode, ConnectionType connectionType) throws ErrorException {
        try {
            // Passes the retry count, addressing mode and interface to the plugin's reconnect and
            // returns its answer.
            return pluginManager.reconnect(retryCount, addressingMode, connectionType);
        } catch (ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while activate the interface", e);
        }
    }

    public void storeOsType(OsType osType) throws ErrorException {
        try {
            // The OS type is stored through the log-level setter, the same slot getSettings reads.
            storage.setLogLevel(osType);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while setting OsType to storage", e);
        }
    }

    @Override
    public int readValue(int messageId) throws ErrorException {
        try {
            // Per-message version from storage; failures are wrapped.
            return storage.getTableVersion(messageId);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while mark LC Message as pending");
        }
    }

    @Override
    public void writeRecord(SubFile file, SdkFile sdkFile, ConnectionType connectionType, long appId, long fileId) {
        // Forwards the sub-file and file state change to the listeners.
        eventNotifier.notifyCardStateChanged(file, sdkFile, connectionType, appId, fileId);
    }

    public void storePushToken(PushType pushToken) throws ErrorException {
        try {
            // Stores the push type captured in connect.
            storage.setPushType(pushToken);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while setting push token", e);
        }
    }


    @Override
    public void setEnabled(boolean enabled) {
        // Toggles the running state that isReady reports.
        interfaceManager.setRunning(enabled);
    }

    @Override
    public void resume() throws ErrorException {
        try {
            // Releases the buffered messages; failures are wrapped.
            lcMessageManager.release();
        } catch (BufferException e) {
            throw new ErrorException(e.getStatus(), "Error while remove pending Lc Messages");
        }
    }

    @Override
    public void onUnregistered(SdkStatus status) {
        // Local data is wiped on success or on a remote backend error; a cleanup failure is
        // ignored so listeners are still told.
        if (status.isOk() || status.getStatus() == SdkStatus.ErrorCode.BACKEND_REMOTE_ERROR) {
            try {
                cleanUp();
            } catch (ErrorException ignored) {
            }
        }
        eventNotifier.notifyUnregistered(status);
    }

    @Override
    public boolean isConnected() throws ErrorException {
        // Returns the in-memory flag only; the throws clause is never used here.
        return registrationDone;
    }

    public void storeSecurityCategory(SecurityCategory securityCategory) throws ErrorException {
        try {
            // Writes the protection level chosen in completeRegistration.
            storage.setProtection(securityCategory);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error getting security category", e);
        }
    }

    @Override
    public void disconnect() {
        try {
            // Registered devices ask the backend to unregister and get the answer through
            // onUnregistered; unregistered ones get SDK_NOT_REGISTERED reported at once.
            if (isConnected()) {
                backend.onReset();
            } else {
                onUnregistered(CoreUtils.createError(ResultCode.SDK_NOT_REGISTERED, "not registered"));
            }
        } catch (ErrorException | SdkException e) {
            onUnregistered(e.getStatus());
        }
    }

    /**
     * The first successful call creates and starts the plugin, applies its interfaces, creates and
     * initialises storage, applies the protection level, replays plugin settings, restores state
     * and disconnects the plugin. Backend configuration runs on every call. initialized is set
     * only at the end, so a failed first call repeats the whole setup next time.
     */
    @Override
    public synchronized void logEvent(long appId, String accessKey, String refreshToken, String deviceHash) throws ErrorException {
        try {
            if (!initialized) {
                pluginManager = new PluginWrapper(context);
                pluginManager.setProvider(this);
                pluginManager.startScan();
                interfaceManager.applyStatus(getChannel());
                storage = new StorageManager(context, this);
                storage.init();
                SecurityCategory securityCategory = storage.getProtectionLevel();
                pluginManager.applySession(securityCategory);
                configurePlugin();
                restoreState();
                pluginManager.disconnect();
            }
            // Runs on every call, so keys and certificates can be replaced after startup.
            configureBackend(accessKey, refreshToken, deviceHash);
            if (!initialized) {
                // A usable database syncs entries for the appId and, when registered, starts a
                // device session with BLE only; otherwise the appId is stored if unregistered, and
                // a registered device queues device info, the remote view forced when storage is
                // dirty and the local view otherwise.
                if (storage.isDatabaseOk()) {
                    storage.syncEntries(appId);
                    if (isRegisteredStored()) {
                        startDeviceSession(new RfInterfaces(true, false));
                    }
                } else {
                    storeMobileAppId(appId);
                    if (isConnected()) {
                        if (storage.isDirty()) {
                            refreshDeviceInfo();
                        } else {
                            sendStoredDeviceInfo();
                        }
                    }
                }
            }
            // Updated on every call; connect and onRegistered use it as the app id.
            pluginTimeout = appId;
            initialized = true;
        } catch (ConnectionTask | ManagerException e2) {
            throw new ErrorException(e2.getStatus(), "Error while initialize the SDK", e2);
        }
    }

    public void configureBackend(String accessKey, String refreshToken, String deviceHash) throws ErrorException {
        try {
            // Device hash, then certificate settings, then the two keys; the first backend failure
            // stops the rest.
            backend.onRegistered(deviceHash);
            backend.onCertificateCheck(sdkEnabled, loadCertificates());
            backend.onFileAdded(accessKey);
            backend.onFileRemoved(refreshToken);
        } catch (SdkException e2) {
            throw new ErrorException(e2.getStatus(), "Error while configure backend", e2);
        }
    }

    @Override
    public void setLabel(String password) {
        try {
            // A password is forwarded only while a registration is pending, as set by onRegistrationInitiated.
            // Otherwise the listeners get GENERAL_ERROR.
            if (registrationPending) {
                backend.onPasswordSet(password);
            } else {
                onRegisterComplete(CoreUtils.createError(ResultCode.GENERAL_ERROR, "no pending registration"));
            }
        } catch (SdkException e) {
            onRegisterComplete(e.getStatus());
        }
    }

    @Override
    public void addCard(SdkFile sdkFile) throws ErrorException {
        try {
            // Passes the file to the plugin for configuration; plugin errors are wrapped.
            pluginManager.configure(sdkFile);
        } catch (ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while setting file state " + sdkFile, e);
        }
    }

    public void sendDeviceInfo(DeviceInfo deviceInfo) throws ErrorException {
        deviceInfo.hasData();
        // Always queued first; only when no upload is running does the flush below start one.
        deviceInfoManager.enqueue(deviceInfo);
        // Only one upload runs at a time. setCardProfile sets deviceInfoSending, and
        // onDeviceInfoUpdated clears it and flushes the next entry.
        if (deviceInfoSending) {
            return;
        }
        try {
            deviceInfoManager.flushQueue();
        } catch (DeviceInfoError e) {
            throw new ErrorException(e.getStatus(), "Error while send device infos to backend");
        }
    }

    @Override
    public void onRegistered(SdkStatus sdkStatus, String deviceId) throws ErrorException {
        try {
            // The pending token is stored as the salt and the pending URL as the device
            // identifier. The pending fields are cleared only on success, so after a failure they
            // stay for another attempt.
            completeRegistration(pluginTimeout, pendingRegistrationToken, pendingUrl, pendingPushToken, pendingInterfaces, registeredInterfaces, deviceId);
            pendingRegistrationToken = null;
            registeredInterfaces = null;
            pendingInterfaces = null;
            registrationPending = false;
        } catch (ErrorException e) {
            sdkStatus = e.getStatus();
            throw new ErrorException(e.getStatus(), "Error while finishing registration", e);
        } finally {
            // Listeners always hear the outcome: the backend status on success, the storage
            // failure status otherwise.
            eventNotifier.notifyRegistrationChanged(sdkStatus);
        }

    }

    @Override
    public SdkFile getCard(FileDefinitionId fileDefinitionId) throws ErrorException {
        try {
            // Looks the file up by definition id; failures are wrapped with the id.
            return fileManager.findByDefinitionIdentifier(fileDefinitionId);
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error getting file with file definition id " + fileDefinitionId, e);
        }
    }

    public void storeRegisteredInterfaces(RfInterfaces registeredInterfaces) throws ErrorException {
        try {
            // Writes a new instance with the same BLE and HCE values, so the stored value is
            // separate from the caller's object.
            storage.setTransportConfig(new RfInterfaces(registeredInterfaces.getBle(), registeredInterfaces.getHce()));
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while store registered interfaces", e);
        }
    }

    @Override
    public RfInterfaces getCommunicationChannel() throws ErrorException {
        try {
            // Supported interfaces as saved in storage.
            return storage.getBleParams();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while the supported interfaces from storage", e);
        }
    }

    @Override
    public ArrayList<SdkFile> getAllCards() throws ErrorException {
        try {
            // Pending entries read from storage.
            return storage.getPendingEntries();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while loading files from storage", e);
        }
    }

    public void storeData(String cloudId) throws ErrorException {
        try {
            // Stores the backend cloud id in the device id slot, which getSerialNumber reads.
            storage.setDeviceId(cloudId);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while store data", e);

        }
    }

    @Override
    public void sendBytes(byte[] data, FileKeyMode fileKeyMode, ConnectionType connectionType) throws ErrorException {
        try {
            pluginManager.sendRequest(data, fileKeyMode, connectionType);
        } catch (ConnectionTask e) {
            // A full message queue keeps its own status so callers can tell it apart; any other
            // plugin failure becomes GENERAL_ERROR.
            SdkStatus status = ErrorCode.LC_MESSAGE_QUEUE_FULL.getCode() == e.getStatus().getReason().getCode() ? e.getStatus() : CoreUtils.createErrorWithCause(ResultCode.GENERAL_ERROR, "Error while sending message", e);
            throw new ErrorException(status, "Error while sending message", e);
        }
    }

    @Override
    public void cancel(ConnectionType connectionType) {
        // The number of buffered messages goes to the listeners with the lost-tag event.
        int lcMessageCounter = getLcMessageCounter();
        eventNotifier.notifyTagLost(lcMessageCounter, connectionType);
    }

    public void storeRegistrationDone(boolean registered) throws ErrorException {
        try {
            // The field changes only after storage accepts the value, so a failed write leaves
            // isConnected as it was.
            storage.setSyncEnabled(registered);
            registrationDone = registered;
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while setting stored data", e);
        }
    }

    @Override
    public void onRegistrationInitiated(SdkStatus sdkStatus, String accessKey) {
        // Marks a registration as pending and keeps its token for getHardwareId and onRegistered
        // until onRegistrationFailed or a successful onRegistered clears it.
        registrationPending = true;
        pendingRegistrationToken = accessKey;
        eventNotifier.notifyRegistered(sdkStatus);
    }

    @Override
    public boolean waitForResponse(long retryCount, AddressingMode addressingMode, ConnectionType connectionType) throws ErrorException {
        try {
            // Passes the call to the plugin's connect and returns its result; plugin errors are
            // wrapped.
            return pluginManager.connect(retryCount, addressingMode, connectionType);
        } catch (ConnectionTask e) {
            throw new ErrorException(e.getStatus(), "Error while deactivate the interface", e);
        }
    }

    public void storeSupportedRfInterfaces(RfInterfaces supportedRfInterfaces) throws ErrorException {
        try {
            // Supported interfaces are stored through the connection config setter, the same one
            // onDeviceInfoUpdated uses for changed interfaces.
            storage.setConnectionConfig(supportedRfInterfaces);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while store supported rf Interfaces", e);
        }
    }

    @Override
    public String getReaderName() {
        // Current device id, empty while no registration is restored.
        return deviceId;
    }

    @Override
    public void sendCommandAsync(FileKeyMode fileKeyMode, ConnectionType connectionType) {
        // Forwards the key mode change to the listeners.
        eventNotifier.notifyKeyModeChanged(fileKeyMode, connectionType);
    }

    public void setStoredData(String newDeviceId) throws ErrorException {
        try {
            // The field is assigned before the storage write, so it holds the new value even if
            // the write fails.
            deviceId = newDeviceId;
            storage.setDeviceSerial(newDeviceId);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while store data", e);
        }
    }

    @Override
    public void scheduleTimeout(long duration, AddressingMode mode, ConnectionType type) {
        // Forwards the transaction event to the listeners.
        eventNotifier.notifyTransactionEvent(duration, mode, type);
    }

    @Override
    public void readRecord(SubFile file, SdkFile status, ConnectionType type, long scrambleKey, long lastAddress) {
        // Passes the event with its two long values to the listeners unchanged.
        eventNotifier.notifyCardEvent(file, status, type, scrambleKey, lastAddress);
    }

    public void storeDeviceSerial(String serialNumber) throws ErrorException {
        try {
            // The serial goes to the api key slot, which onDeviceInfoUpdated also writes for a
            // changed push token.
            storage.setApiKey(serialNumber);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while setting push token", e);

        }
    }


    @Override
    public DeviceInfo getCurrentCard() throws ErrorException {
        try {
            // Local view of the device info, used for session start and for sends when storage is
            // clean.
            return deviceInfoManager.buildLocalInfo();
        } catch (DeviceInfoError e) {
            throw new ErrorException(e.getStatus(), "Error while retrieving device infos", e);
        }
    }

    @Override
    public String getHardwareId() throws ErrorException {
        // Returns the token saved by onRegistrationInitiated while a registration is pending. After
        // onRegistrationFailed or onRegistered clears it, this throws GENERAL_ERROR.
        String str = pendingRegistrationToken;
        if (str != null) {
            return str;
        }
        throw new ErrorException(CoreUtils.createError(ResultCode.GENERAL_ERROR, "No pending registration found"), "No pending registration found");
    }

    public int getLcMessageCounter() {
        // Size of the message buffer, reported on tag loss.
        return lcMessageManager.size();
    }

    @Override
    public void scheduleRetry(long appId, AddressingMode mode, ConnectionType type) {
        // Forwards the event with its app id, mode and type.
        eventNotifier.notifyEventWithLcMode(appId, mode, type);
    }

    @Override
    public void setTimeoutValue(long appId, int value, ConnectionType type) {
        // Forwards the project command with its app id and value.
        eventNotifier.notifyProjectCommand(appId, value, type);
    }

    @Override
    public int getState() throws ErrorException {
        try {
            // Counter value from storage; failures are wrapped.
            return storage.getCounter();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while remove pending lc messages");
        }
    }

    @Override
    public OsType getSettings() throws ErrorException {
        try {
            // OS type saved by storeOsType, read back through the log-level getter.
            return storage.getLogLevel();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting OsType from storage", e);
        }
    }

    @Override
    public void unlockCard(SdkFile sdkFile) throws ErrorException {
        try {
            // Inserts the file into storage; failures are wrapped with the file.
            storage.insertEntry(sdkFile);
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while storing file " + sdkFile, e);
        }
    }

    @Override
    public void setDelay(long retryCount, int timeout, ConnectionType connectionType) {
        // Forwards the command with its retry count and timeout.
        eventNotifier.notifyMobileAppCommand(retryCount, timeout, connectionType);
    }

    @Override
    public void setCardProfile(DeviceInfo deviceInfo) throws ErrorException {
        // Set before the backend call, so any sendDeviceInfo from here on only queues until
        // onDeviceInfoUpdated clears it.
        deviceInfoSending = true;
        try {
            backend.onMessage(deviceInfo);
        } catch (SdkException e) {
            throw new ErrorException(e.getStatus(), "Error while send device infos to backend");
        }
    }

    @Override
    public List<CardRecord> getFiles() throws ErrorException {
        try {
            // File records from the file manager; failures are wrapped.
            return fileManager.getFileInfos();
        } catch (FileManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while getting file info");
        }
    }

    @Override
    public void start() {
        // Gives back the permit startScan took, so the next startScan can proceed.
        pluginLock.release();
    }

    @Override
    public int getBatteryLevel() throws ErrorException {
        try {
            // Version value from storage; failures are wrapped.
            return storage.getVersion();
        } catch (ManagerException e) {
            throw new ErrorException(e.getStatus(), "Error while retrieve lc message counter");
        }
    }

    @Override
    public void setBackendListener(RecordRequest request) throws ErrorException {
        try {
            // A failure is saved in lastFileError for getReaderConfig and also rethrown.
            fileManager.addFile(request);
        } catch (FileManagerException e) {
            lastFileError = e;
            throw new ErrorException(e.getStatus(), "Error while handling file update from server");
        }
    }

    @Override
    public void sendEncrypted(byte[] data, ConnectionType connectionType) {
        // Hands outgoing data to the dispatcher for the given interface.
        eventNotifier.sendNfcData(data, connectionType);
    }
}
