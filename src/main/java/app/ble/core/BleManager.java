/*
 * Runs a BLE stack as a state machine. It watches the Bluetooth adapter through a broadcast
 * receiver and turns adapter changes and connection events into a BleState, which processState
 * then acts on. The ConnectionController owns the services and the GATT server, while the
 * BleConnectionManager queue does scanning or advertising using scanUuids, the mode and the power
 * level. Controller events come back through the ConnectionCallback methods, which update the
 * state, run processState and pass events on to the ConnectionListener. A mode asked for with
 * setMode is applied only once the adapter reports On, and close resets everything and unregisters
 * the receiver.
 */
package app.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class BleManager implements ConnectionCallback {
    private boolean supported;
    private BleAdapterState adapterState;
    private BlePowerLevel powerLevel;
    private Context context;
    /**
     * requestedMode holds the last value given to setMode; mode is the one in use and changes only
     * inside handleAdapterStateChange.
     */
    private BleLibMode mode, requestedMode;
    private BleAdapterWrapper adapterHelper;
    private BluetoothManager bluetoothManager;
    private ConnectionListener callback;
    private DeviceConnectionHolder deviceHolder;

    /**
     * Scan or advertise filter; setScanFilter keeps at most one UUID here, and the whole list is
     * handed to the queue each time it starts.
     */
    private ArrayList<UUID> scanUuids;
    private ConnectionController connectionController;
    private BleConnectionManager operationQueue;

    /**
     * Current step of the state machine; most writers call processState right after setting it.
     */
    private BleState state;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Acts only when the adapter state differs from the last one seen, so repeated
                // broadcasts with the same state do nothing.
                if (handleAdapterStateChange()) {
                    // onReceive cannot throw checked exceptions, so errors from processState are
                    // dropped here.
                    try {
                        processState();
                    } catch (BleException e) {
                        // nothing to do here
                    }
                }
            }
        }
    };

    static {
        // Runs once when the class is first loaded, before any BleManager is built.
        LibraryInitializer.getInstance();
    }

    public BleManager(Context c, ConnectionListener operationCallback) throws BleException {
        this.context = c;
        if (c == null) {
            throw new BleException("Context not valid");
        }
        int expectedDevices = 1;
        scanUuids = new ArrayList<UUID>(expectedDevices);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            throw new BleException("No Bluetooth Support found");
        }

        adapterHelper = new BleAdapterWrapper(bluetoothManager);
        deviceHolder = new DeviceConnectionHolder();

        connectionController = new ConnectionController(context, bluetoothManager, adapterHelper, deviceHolder, this);
        IntentFilter stateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // From here on, adapter changes reach handleAdapterStateChange; close unregisters this
        // receiver.
        context.registerReceiver(stateReceiver, stateFilter);

        this.callback = operationCallback;
        if (callback == null) {
			throw new BleException("Callback Object is not valid");
        }

        // Starts in master mode at high power, waiting for the radio; adapterState starts as
        // Unknown so the first real adapter reading counts as a change.
        this.mode = BleLibMode.BleLibModeMaster;
        powerLevel = BlePowerLevel.BleLibPowerLevelHigh;
        state = BleState.BleStateWaitForRadio;
        adapterState = BleAdapterState.BleAdapterStateUnknown;

        // Hardware support is checked once here; isSupported also accepts an emulator.
        supported = adapterHelper.isBleSupported(context);
        // The queue gets the initial mode and power level; later mode changes reach it through
        // setMode in handleAdapterStateChange.
        operationQueue = new BleConnectionManager(this, deviceHolder, adapterHelper, connectionController, mode, powerLevel);
    }

    /**
     * Get a new Adapter state and applies it. Calculates also new BleState States
     *
     * @return true, if adapter state has been changed
     */
    private boolean handleAdapterStateChange() {
        BleAdapterState newState = adapterHelper.getBleState();
        if (newState == adapterState) {
            return false;
        }

        adapterState = newState;

        // Unsupported hardware overrides any adapter state; returning true still lets processState
        // report the error to the listener.
        if (!isSupported()) {
            state = BleState.BleStateErrorNotSupported;
            return true;
        }

        BleState newBleState;
        switch (adapterState) {
        case BleAdapterStateTurningOff:
            newBleState = BleState.BleStateTurningOff;
            break;
        case BleAdapterStateTurningOn:
            newBleState = BleState.BleStateWaitForRadio;
            break;
        case BleAdapterStateOff:
            // An Off that follows TurningOff is an orderly shutdown and ends in ErrorNotActivated;
            // any other previous state means the radio went off without warning and becomes
            // TurningOffForced, whose processing cleans up first.
            if (state != BleState.BleStateTurningOff) {
                newBleState = BleState.BleStateTurningOffForced;
            } else if (state == BleState.BleStateTurningOffForced) {
                return true;
            } else {
                newBleState = BleState.BleStateErrorNotActivated;
            }
            break;
        case BleAdapterStateOn:
            // A pending mode request is applied only here, with the radio on and canUseMode
            // agreeing; for example, Slave asked for below API 21 leaves mode at Master but still
            // reports the adapter ready.
            if (requestedMode != null && mode != requestedMode && canUseMode(requestedMode)) {

                mode = requestedMode;
                operationQueue.setMode(mode);
                connectionController.setServerMode(mode);
                if (callback != null) {
                    callback.onModeChanged(mode);
                }
            }
            newBleState = BleState.BleStateBleAdapterReady;
            break;
        // Other adapter states leave the BleState as it is but still count as a change.
        default:
            return true;
        }
        state = newBleState;
        return true;
    }

    private boolean canUseMode(BleLibMode reqMode) {
        if (!isBluetoothOn()) {
            return false;
        }
        if (!isSupported()) {
            return false;
        }

        switch (reqMode) {
        case BleLibModeSlave:
            // Slave mode advertises, so it needs Lollipop APIs and an adapter that supports
            // advertising.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false;
			} else if (!adapterHelper.isAdvertisingSupported()) {
                return false;
            }
            return true;
        case BleLibModeMaster:
            return true;
        default:
            return false;
        }
    }

    private void checkRadio() throws BleException {
        // When no service is left enabled, the Disabled state makes processState stop the active
        // scan or advertise mode.
        if (!connectionController.hasEnabledService()) {
            state = BleState.BleStateDisabled;
            processState();
        }
    }

    private void refreshServices() throws BleException {
        connectionController.finishEnabling();
        // The queue starts only if finishing the pending enables left at least one service
        // enabled.
        if (connectionController.hasEnabledService()) {
			operationQueue.start(scanUuids);
		}
    }

    /**
     * Processes what ever is queued up right now but does not check any precondition
     *
     * @throws BleException
     */
    private void processState() throws BleException {
        // Unknown means no follow-up state; cases that leave it unchanged keep the current state.
        BleState newState = BleState.BleStateUnknown;
        try {
            switch (state) {
			// Teardown for close: AttException is ignored so the reset can finish, and the manager
			// goes back to waiting for the radio.
			case BleStateReset:
                try {
                    connectionController.reset();
                    operationQueue.stop();
                    operationQueue.disconnect();

                    connectionController.closeServer();
                } catch (AttException e) {
                    // nothing to do here
				} finally {
                    connectionController.closeServer();
                }
                newState = BleState.BleStateWaitForRadio;
                break;

            // TurningOff keeps its state until the adapter reports Off.
            case BleStateTurningOff:
                connectionController.disableServices();
                operationQueue.stop();
                operationQueue.disconnect();

                connectionController.closeServer();
                break;
            // closeServer runs in finally even if disabling fails, and the state is set straight
            // to ErrorNotActivated, which is what the listener then sees.
            case BleStateTurningOffForced:
                try {
                    connectionController.disableServices();
                    operationQueue.stop();
                } catch (AttException e) {
                    // nothing to do here
				} finally {
					connectionController.closeServer();
				}
                state = BleState.BleStateErrorNotActivated;
                break;
            case BleStateDisabled:
                operationQueue.stopActiveMode();
                break;

            // Only one step runs per call: AdapterReady opens the server and reports InitDone, and
            // a later processState turns InitDone into Idle.
            case BleStateBleAdapterReady:
                connectionController.openServer();
                newState = BleState.BleStateInitDone;
                break;

            case BleStateInitDone:
				newState = BleState.BleStateIdle;
                break;

            // While connected, a master stops scanning and the controller's cache is cleared.
            case BleStateConnected:
                operationQueue.stopScanIfMaster();
                connectionController.clearCache();
                break;
            default:
                break;
            }
            if (newState != BleState.BleStateUnknown) {
                state = newState;
            }

            // The listener is told the state before Disconnected is turned into Idle, so it sees
            // Disconnected once.
            if (callback != null) {
                callback.onStateChanged(state);
            }

            if (state == BleState.BleStateDisconnected) {
                state = BleState.BleStateIdle;
            }

            // Scanning or advertising restarts whenever the manager is idle with at least one
            // enabled service, for example after a disconnect.
            if (state == BleState.BleStateIdle && isReady()) {
                operationQueue.start(scanUuids);
            }

        } catch (AttException e) {
            throw new BleException(e);
        } catch (BleConnectException e) {
            throw new BleException(e);
        } catch (ServiceWrongStateException e) {
            throw new BleException(e);
        } catch (Exception e) {
            throw new BleException(e);
        }
    }

    public BleLibMode getMode() {
        return mode;
    }

    public UUID getConnectedUuid() {
        return connectionController.getTargetUuid();
    }

    public int getConnectionCount() {
        return operationQueue.getRssiThreshold();
    }

    public List<BleService> getDevices() {
        return connectionController.getServices();
    }

    protected BleState getState() throws BleException {
        return state;
    }

    public boolean isBluetoothOn() {
        return (adapterHelper.getBleState() == BleAdapterState.BleAdapterStateOn);
    }

    public boolean isReady() {
        return connectionController.hasEnabledService();
    }

    public boolean isSupported() {
        return BleUtils.isEmulator() || supported;
    }

    public void close() throws BleException {
        // Reset runs first so services and the server are torn down while the receiver is still
        // registered.
        state = BleState.BleStateReset;
        processState();

        // unregister broadcast receiver
        context.unregisterReceiver(stateReceiver);
    }

    public void stop() {
        connectionController.removeAllServices();
    }

    /**
     * Enables the services that wait for the radio, once the server is open.
     */
    public void startup() throws BleException {
        connectionController.retryPendingServices();
    }

    @Override
    public void onCharacteristicRead(BleService d, CharacteristicBuffer c, UUID completeUuid, int length) {
        if (callback != null) {
            callback.onReadRequest(d, c, completeUuid, length);
        }
    }

    @Override
    public void onCharacteristicWrite(BleService d, CharacteristicBuffer c, UUID completeUuid, int length) {
        if (callback != null) {
            callback.onWriteRequest(d, c, completeUuid, length);
        }
    }

    @Override
    public void onServiceRemoved(BleService d) {
        if (callback != null) {
            callback.onServiceRemoved(d);
        }
        // During Reset, services are removed as part of teardown, so the radio check is skipped
        // and processState is not entered again.
        if (this.state == BleState.BleStateReset) {
            return;
        }
        try {
            checkRadio();
        } catch (BleException e) {
            // Failures become ErrorGeneral through setState, which drops any further error.
            setState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceAdded(BleService d) {
        try {
            refreshServices();
        } catch (BleException e) {
            setState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public boolean onCharacteristicRequest(BleService d, CharacteristicBuffer c, UUID completeUuid, int length) {
        // Without a listener every access request is refused.
        return callback != null && callback.onAccessRequest(d, c, completeUuid, length);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState status) {
        // Connecting leaves the state unchanged, but processState still runs again for the current
        // state.
        switch (status) {
        case BleConnectionStateConnected:
            state = BleState.BleStateConnected;
            break;
        case BleConnectionStateDisconnected:
            state = BleState.BleStateDisconnected;
            break;
        }

        try {
            processState();
        } catch (BleException e) {
            setState(BleState.BleStateErrorGeneral);
        }
    }

    @Override
    public void onServiceChanged(BleService d) {
        if (callback != null) {
            callback.onServiceAdded(d);
        }
    }

    public void setConnectionPriority(int rssi) {
        operationQueue.setRssiThreshold(rssi);
    }

    /**
     * Swallows errors from processState; forceState runs the same steps but lets them propagate.
     */
    protected void setState(BleState targetState) {
        state = targetState;
        try {
            processState();
        } catch (BleException e) {
            // nothing to do here
        }
    }

    public void setPowerLevel(BlePowerLevel power) {
        operationQueue.setAdvertiseConfig(power);
    }

    public void addService(UUID serviceUuid, ArrayList<CharacteristicBuffer> characteristics, UUID completeUuid) throws DuplicateServiceException, BleOperationException {
        BleService device = new BleService(serviceUuid, characteristics, completeUuid);
        connectionController.addService(device);
    }

    public boolean connect(UUID remote) throws BleConnectException, ServiceWrongStateException, AttException {
		return connectionController.disableService(remote);
    }

	public boolean write(UUID remote, UUID mpu, byte[] bytes, int i) throws BleConnectException, ServiceWrongStateException, BleWriteException {
		return connectionController.notifyCharacteristicChanged(remote, mpu, bytes, i);
    }

    protected void forceState(BleState state) throws BleException {
        this.state = state;
        processState();
    }

    public void setMode(BleLibMode newMode) throws BleException {
        // The request is stored first so handleAdapterStateChange can pick it up; if the adapter
        // state has not changed since it was last seen, nothing is applied now and the request
        // waits for the next change to On.
        requestedMode = newMode;
        if (handleAdapterStateChange()) {
			processState();
		}
    }

    public boolean read(UUID remote) throws BleConnectException, ServiceWrongStateException, AttException {
		return connectionController.enableService(remote);
    }

    public void subscribe(UUID remote) throws BleConnectException, ServiceWrongStateException, AttException {
		connectionController.removeService(remote);
	}

    public void disconnect() throws BleConnectException, ServiceWrongStateException, AttException {
		connectionController.disconnect();
    }

    /**
     * Sets the UUID used for scanning or advertising.
     */
    public void setScanFilter(UUID completeUuid) throws BleException {
        if (completeUuid == null) {
            throw new BleException("Scanning or Adv data must not be null");
        }
        // Replacing the list keeps only the latest UUID as the filter.
        scanUuids.clear();
        scanUuids.add(completeUuid);
    }


}
