package app.plugin.bridge;

import android.content.Context;

import app.ble.BleController;
import app.ble.BleFacade;
import app.ble.CommandProcessor;
import app.common.error.CoreInterface;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.FileKeyMode;
import app.lc.connection.ActivationException;
import app.lc.connection.ConnectionManager;
import app.lc.connection.InterfaceController;
import app.lc.connection.LcRequestHandler;
import app.plugin.api.ConnectionService;
import app.plugin.api.ConnectionTask;
import app.plugin.callback.NfcEventForwarder;
import app.plugin.message.FileId;
import app.plugin.message.RfInterfaces;
import app.plugin.message.SdkStatus;
import app.plugin.message.SecurityCategory;
import app.plugin.message.StatusReason;
import app.plugin.request.FileName;
import app.plugin.request.SdkFile;
import app.secure.store.SecureStore;
import app.types.AddressingModeNative;
import app.types.Answer;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.ErrorCode;
import app.types.FileManagerConfig;
import app.plugin.api.KeyId;
import file.sync.FileObjectManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The reader plugin as the core sees it: builds the plugin's parts and routes each
 * ConnectionService call to the part that does it. The core calls setProvider first (the event
 * forwarder and the BLE/HCE parts need it), then startScan to start the plugin.
 * Every plugin failure reaches the core as a ConnectionTask whose status is PLUGIN_ERROR with the
 * plugin's ErrorCode as reason code.
 */
public class PluginWrapper implements ConnectionService {

    private final Context context;
    private final SecureStore secureStore;
    private final FileObjectManager fileObjectManager;
    private final ConnectionManager connectionManager;
    private final BleController bleController;
    private final LcRequestHandler lcRequestHandler;

    private CoreInterface provider;
    private NfcEventForwarder eventForwarder;
    private BleFacade bleFacade;
    private CommandProcessor commandProcessor;
    private InterfaceController interfaceController;

    public PluginWrapper(Context context) {
        this.context = context;
        this.secureStore = new SecureStore(context);
        this.fileObjectManager = new FileObjectManager(secureStore);
        this.connectionManager = new ConnectionManager();
        this.bleController = new BleController(context);
        this.lcRequestHandler = new LcRequestHandler(fileObjectManager, connectionManager);
    }

    /**
     * Returned rather than thrown, so callers write "throw error(...)" and the compiler sees that
     * the branch ends.
     */
    private static ConnectionTask error(ErrorCode code, String detail) {
        return new ConnectionTask(new SdkStatus(SdkStatus.ErrorCode.PLUGIN_ERROR, new StatusReason(code.getCode(), detail)));
    }

    private static ConnectionTask error(ActivationException e) {
        return error(e.getErrorCode(), e.getDetail());
    }

    /**
     * Any other mode maps to Unknown instead of failing. A null mode makes the switch throw
     * NullPointerException.
     */
    private static AddressingModeNative toNative(AddressingMode mode) {
        switch (mode) {
            case ProjectIdMode:
                return AddressingModeNative.ProjectIdMode;
            case MobileAppIdMode:
                return AddressingModeNative.MobileAppIdMode;
            default:
                return AddressingModeNative.Unknown;
        }
    }

    /**
     * Any other type maps to UNKNOWN instead of failing. A null type makes the switch throw
     * NullPointerException.
     */
    private static CommInterface toInterface(ConnectionType type) {
        switch (type) {
            case BLE:
                return CommInterface.BLE;
            case HCE:
                return CommInterface.HCE;
            default:
                return CommInterface.UNKNOWN;
        }
    }

    /**
     * Unlike toNative and toInterface, an unknown mode fails the call with GENERAL_ERROR before
     * any data is sent.
     */
    private static BlobWrapper toWrapper(FileKeyMode mode) throws ConnectionTask {
        switch (mode) {
            case PLAIN:
                return BlobWrapper.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return BlobWrapper.ENCRYPTED_MACED_FILE_KEYS;
            default:
                throw error(ErrorCode.GENERAL_ERROR, "Unknown data type " + mode);
        }
    }

    /**
     * An unknown category fails with GENERAL_ERROR before the store is configured.
     */
    private static FileManagerConfig toConfig(SecurityCategory category) throws ConnectionTask {
        switch (category) {
            case NONE:
                return FileManagerConfig.NONE;
            case NO_PROTECTION:
                return FileManagerConfig.NO_PROTECTION;
            case SW_PROTECTION:
                return FileManagerConfig.SW_PROTECTION;
            case OS_PROTECTION:
                return FileManagerConfig.OS_PROTECTION;
            case HW_PROTECTION:
                return FileManagerConfig.HW_PROTECTION;
            default:
                throw error(ErrorCode.GENERAL_ERROR, "Unknown security category " + category);
        }
    }

    /**
     * Wires the parts that report to the core: the event forwarder is the plugin's
     * DbEventListener for the BLE facade and the command processor.
     */
    @Override
    public void setProvider(CoreInterface provider) {
        // Order matters: the forwarder needs the provider, the facade and the processor need the
        // forwarder, the controller's callbacks need both, and interfaceController needs the
        // facade. Before this runs, these fields are null.
        this.provider = provider;
        this.eventForwarder = new NfcEventForwarder(provider);
        this.bleFacade = new BleFacade(eventForwarder, bleController);
        this.commandProcessor = new CommandProcessor(bleController, fileObjectManager, eventForwarder, connectionManager);
        this.bleController.setCallbacks(bleFacade, commandProcessor, connectionManager);
        this.interfaceController = new InterfaceController(fileObjectManager, bleFacade, connectionManager);
    }

    /**
     * Starts the plugin: the connection contexts, then the BLE and HCE libraries.
     */
    @Override
    public void startScan() throws ConnectionTask {
        try {
            // Only this step's failure is mapped to a ConnectionTask. Failures of the two later
            // steps pass through unwrapped.
            connectionManager.initialize();
        } catch (Exception e) {
            throw error(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        bleController.initialize();
        commandProcessor.start();
    }

    /**
     * Releases the plugin: clears the file store, the requests and the device id, and releases
     * the BLE and HCE libraries.
     */
    @Override
    public void stopScan() throws ConnectionTask {
        try {
            interfaceController.release();
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    /**
     * Imports the files kept in the storage of earlier versions into the configured store.
     */
    @Override
    public void disconnect() throws ConnectionTask {
        try {
            secureStore.load();
        } catch (Exception e) {
            // The localized message may be null, which leaves the reason detail null.
            throw error(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    /**
     * Opens the store with the session's protection level, and enters a request with no flag set
     * for each file the store holds, so that the core's start finds the files whose SE data the
     * plugin keeps (toScanResult) until configure sets their flags.
     */
    @Override
    public void applySession(SecurityCategory sessionInfo) throws ConnectionTask {
        // Mapped before the try, so an unknown category keeps its own message and leaves the store
        // untouched.
        FileManagerConfig config = toConfig(sessionInfo);
        try {
            secureStore.configure(config);
            // If startPoll fails for one file, the later files get no request, although the store
            // is already configured.
            for (FileId fileId : fileObjectManager.listFiles()) {
                interfaceController.startPoll(fileId, false, false, false);
            }
        } catch (Exception e) {
            throw error(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    @Override
    public boolean connect(long requestId, AddressingMode addressingMode, ConnectionType connectionType) throws ConnectionTask {
        try {
            return interfaceController.deactivateInterface(requestId, toNative(addressingMode), toInterface(connectionType));
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    @Override
    public boolean reconnect(long aid, AddressingMode mode, ConnectionType connectionType) throws ConnectionTask {
        try {
            return interfaceController.activateInterface(aid, toNative(mode), toInterface(connectionType));
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    @Override
    public ArrayList<FileId> listDevices() throws ConnectionTask {
        try {
            return interfaceController.getTags();
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    @Override
    public RfInterfaces getDeviceStatus() throws ConnectionTask {
        // BLE is the first argument and HCE the second, each checked separately.
        return new RfInterfaces(interfaceController.isInterfaceSupported(CommInterface.BLE),
                interfaceController.isInterfaceSupported(CommInterface.HCE));
    }

    /**
     * Hands the file's settings to the plugin: whether it is active, and whether it is the global
     * and the project default.
     */
    @Override
    public void configure(SdkFile message) throws ConnectionTask {
        FileName fileName = message.getFileIdentifier();
        if (fileName == null) {
            // Checked first, so a message without an identifier fails as FILE_NOT_FOUND and not as
            // GENERAL_ERROR.
            throw error(ErrorCode.FILE_NOT_FOUND, "File has no file identifier: " + message);
        }
        try {
            FileId fileId = new FileId(fileName.getProjectId(), fileName.getFileId());
            interfaceController.startPoll(fileId, message.isActive(), message.isGlobalDefault(), message.isProjectDefault());
        } catch (ActivationException e) {
            // An ActivationException keeps the controller's code. Any other failure becomes
            // GENERAL_ERROR.
            throw error(e);
        } catch (Exception e) {
            throw error(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
    }

    @Override
    public void registerObserver(KeyId key, String data) throws ConnectionTask {
        try {
            // The key is sent as its string, for example "bleRole" for BLE_ROLE, in a map with
            // exactly one entry.
            interfaceController.applyConfig(Collections.singletonMap(key.getValue(), data));
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    /**
     * Runs an LC JSON request and returns the JSON answer.
     */
    @Override
    public String resolveName(String name) throws ConnectionTask {
        JSONObject request;
        try {
            // Text that is not a JSON object fails as GENERAL_ERROR before the handler runs.
            request = new JSONObject(name);
        } catch (JSONException e) {
            throw error(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
        }
        // Failures inside execute are not mapped here.
        return lcRequestHandler.execute(request).toString();
    }

    @Override
    public Answer toScanResult(FileId connectionObject) throws ConnectionTask {
        try {
            return interfaceController.readTag(connectionObject);
        } catch (ActivationException e) {
            throw error(e);
        }
    }

    @Override
    public void sendRequest(byte[] data, FileKeyMode mode, ConnectionType connectionType) throws ConnectionTask {
        try {
            interfaceController.sendData(data, toWrapper(mode), toInterface(connectionType));
        } catch (ActivationException e) {
            throw error(e);
        }
    }
}
