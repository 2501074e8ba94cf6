package app.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This class contains all the basic operation to manage the BLE connection with a device.
 *
 * It also receives all the callback events from its Gatt Server (as extension of the
 * BluetoothGattServerCallback class).
 */
public final class ConnectionController extends BluetoothGattServerCallback {
	static {
		// Loading this class first touches the LibraryInitializer singleton, before any instance
		// is built.
		LibraryInitializer.getInstance();
	}

	//Services
	//-----------------------------------------------------------------------------
	/**
	 * This is the list with all the services defined, regardless of the service's position state.
	 */
	private List<BleService> services = null;

	/**
	 * Helper variable to save the last accessed service.
	 * Uses here to improve performance.
	 */
	private BleService currentService = null;
	//-----------------------------------------------------------------------------

	//Characteristics
	//-----------------------------------------------------------------------------
	/**
	 * Helper variable to store the last characteristic accessed by a read request.
	 */
	private CharacteristicBuffer readCharacteristic = null;

	/**
	 * Helper variable to store the last characteristic accessed by a write request.
	 */
	private CharacteristicBuffer writeCharacteristic = null;
	//-----------------------------------------------------------------------------

	//Flags and states
	//-----------------------------------------------------------------------------
	/**
	 * This flag marks the moment when a prepared write operation started over one of the defined
	 * service's characteristic.
	 */
	private boolean writeStarted = false;

	/**
	 * This flag marks that a prepared write is pending until it is executed or cut.
	 */
	private boolean writePending = false;

	/**
	 * Flag to signal that a read operation is in progress.
	 */
	private boolean readInProgress = false;

	/**
	 * Offset at which the current read operation started.
	 */
	private int readOffset = 0;

	/**
	 * Flag to signal that the results from a read operation was successfully retrieved.
	 */
	private boolean readResult = false;

	/**
	 * Max payload size to be used. Starts with the default value.
	 */
	private int maxPayload;

	// Function Join during service adding
	/**
	 * Flag that signals when a service was added to the server. It is used here to act as
	 * a join (set in onServiceAdded() and checked in enableService()).
	 */
	private boolean serviceAddResult = false;
	//-----------------------------------------------------------------------------

	/**
	 * This objects represents the current connection status with a remote device.
	 */
	private DeviceConnectionHolder deviceManager;

	/**
	 * This is the object used to talk with the Bluetooth adapter.
	 */
	private BluetoothManager bluetoothManager = null;

	/**
	 * This is the object used to represent the local Gatt Server.
	 */
	private BluetoothGattServer gattServer = null;

	/**
	 * This is the adapter used here.
	 */
	private BleAdapterWrapper adapter;

	/**
	 * This is the Gatt Server default mode, (master or slave).
	 */
	private BleLibMode serverMode;

	/**
	 * This is the current connection status with a remote device.
	 */
	private ConnectionState connectionState;

	/**
	 * Semaphore used to lock the execution of any function that may add or removes services. This
	 * will avoid that services are manipulated (added, removed or changed of state) on different
	 * contexts at the same time.
	 */
	private Semaphore operationLock = null;

	/**
	 * Object that will work as a lock for the operations changing the server or service states.
	 */
	private final Object stateLock;

	/**
	 * Object used to wait for and notify the result of adding a service to the server.
	 */
	private final Object notifyLock;

	/**
	 * Object that will work as a lock to avoid possible concurrency while accessing the list in
	 * memory with the added services.
	 */
	private final Object listLock;

	/**
	 * Context used to open the Gatt server.
	 */
	private Context context = null;

	/**
	 * This is a reference to the method that should be notified when defines events occurs.
	 */
	private ConnectionCallback listener = null;
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------

	/**
	 * Main constructor of this class.
	 */
	public ConnectionController(Context context, BluetoothManager bluetoothManager,
			BleAdapterWrapper adapter, DeviceConnectionHolder deviceManager, ConnectionCallback listener) {
		super();
		//Save the information to the global variables
		this.gattServer = null;
		this.context = context;
		this.bluetoothManager = bluetoothManager;
		this.adapter = adapter;

		//Create object instances
		this.deviceManager = deviceManager;
		stateLock = new Object();
		listLock = new Object();
		notifyLock = new Object();
		this.listener = listener;
		// Initial capacity 50. A synchronized list still does not guard iteration, so every loop
		// over it here runs inside listLock.
		services = Collections.synchronizedList(new ArrayList<BleService>(50));
		currentService = null;
		readCharacteristic = null;
		writeCharacteristic = null;
		writeStarted = false;
		writePending = false;
		readInProgress = false;
		readOffset = 0;
		readResult = false;
		serviceAddResult = false;

		// Single permit. addServiceToServer keeps it after a successful addService and
		// onServiceAdded gives it back, so only one service add is in flight at a time.
		operationLock = new Semaphore(1);
		serverMode = BleLibMode.BleLibModeMaster;
		connectionState = ConnectionState.BleConnectionStateDisconnected;
		// Default payload 22 matches the mtu - 1 rule in onMtuChanged for the default ATT MTU of
		// 23.
		maxPayload = 22;
	}

	/**
	 * Returns the live list itself. The lock covers only reading the reference, so callers that
	 * iterate must synchronize on their own.
	 */
	public List<BleService> getServices() {
		synchronized (listLock) {
			return services;
		}
	}

	/**
	 * Tells if the Bluetooth adapter is turn on or not.
	 * @return True if the adapter is turned on.
	 */
	public boolean isAdapterOn() {
		return adapter.getBleState() == BleAdapterState.BleAdapterStateOn;
	}

	/**
	 * Only ServiceStateEnabled counts. Enabling and BLE-not-ready services make this return false.
	 */
	public boolean hasEnabledService() {
		synchronized (listLock) {
			for (BleService service: services)
				if (service.getState() == BleServiceState.ServiceStateEnabled)
					return true;
		}

		return false;
	}

	/**
	 * Tells if the GATT server is already open.
	 * @return True if a valid Gatt server is currently open.
	 */
	public boolean isServerOpen() {
		return gattServer != null;
	}

	/**
	 * Opens the GATT Server that contains all the application services.
	 */
	public void openServer() throws AttException {
        synchronized (stateLock) {
            // The state is reset to disconnected even when the server is already open and the
            // method returns early.
            connectionState = ConnectionState.BleConnectionStateDisconnected;

            if (gattServer != null)
                return;

            // openGattServer may return null, so it is called up to five times. Example: the 3rd
            // and 4th attempts are each followed by a 100 ms sleep, even if the 3rd one succeeded.
            // A null after the 5th attempt ends the loop. Any exception aborts at once, wrapped in
            // an AttException.
            int openTrials = 0;
            while (gattServer == null) {
                try {
                    gattServer = bluetoothManager.openGattServer(context, this);
                    openTrials++;

                    if (openTrials > 4)
                        break;

                    if (openTrials > 2) {
                        //wait 100 ms after two open attempts
						try { Thread.sleep(100); } catch (InterruptedException ignored) {}
                    }
                } catch (Exception e) {
                    throw new AttException(e);
                }
            }

            if (gattServer == null)
                throw new AttException("No Gatt Server found");

            //clear all the existing services of this server in case they are still there
            gattServer.clearServices();
        }
    }

	/**
	 * Closes the GATT Server
	 */
	public void closeServer() {
		synchronized (stateLock) {
			if (gattServer == null)
				return;

			// Errors from close are swallowed so the state reset and the null assignment below
			// always run.
			try {
				gattServer.close();
			} catch(Exception ignored) {}

			//update the internal status
			connectionState = ConnectionState.BleConnectionStateDisconnected;

			//reset the gatt server now
			gattServer = null;
		}
	}

	/**
	 * Removes all the defined services
	 */
	public void removeAllServices() {
		// UUIDs are copied first because removeService removes from this same list, and removing
		// while iterating it would throw ConcurrentModificationException. Java monitors are
		// reentrant, so removeService taking listLock again does not block.
		synchronized (stateLock) {
		synchronized (listLock) {
			//put all the defined service on a internal array first
			ArrayList<UUID> tempServiceList = new ArrayList<UUID>(services.size());
			for (BleService s: services)
				tempServiceList.add(s.getUuid());

			// A service that fails to be removed is skipped so the remaining ones are still
			// removed.
			for (UUID serviceUuid: tempServiceList) {
				try {
					removeService(serviceUuid);
				} catch (BleException ignored) { }
			}
		}
		}
	}

	/**
	 * Resets the Connection controller to its initial state.
	 *
	 * Please note that this is not closing the Gatt server, nor the enabled services. Please
	 * use other methods for that (i.e. closeServer(), disableServices()).
	 */
	public void reset() {
		//clear the cache
		currentService = null;
		// Runs without stateLock and leaves the server and service states untouched. Only the
		// caches, the transfer flags, the payload size and every characteristic buffer return to
		// their defaults.
		writeCharacteristic = null;
		readCharacteristic = null;

		readInProgress = false;
		writePending = false;
		writeStarted = false;
		readOffset = 0;
		readResult = false;
		maxPayload = 22;

		//Set the connection state of this object to disconnected
		connectionState = ConnectionState.BleConnectionStateDisconnected;

		synchronized (listLock) {
			for (BleService s: services) {
				ArrayList<CharacteristicBuffer> chars = s.getCharacteristics();
				for (CharacteristicBuffer cur: chars) {
					cur.reset();
				}
			}
		}
	}

	/**
	 * This will disable all services currently exposed by the GATT server.
	 * @throws AttException
	 */
	public void disableServices() throws AttException {
        try {
            acquireLock();
            releaseLock();
        } catch (AttException ignored) { }

		// disableService marks each service Disabled. The state is then overwritten to
		// BLE-not-ready so that retryPendingServices enables it again later.
		synchronized (listLock) {
			for (BleService s: services) {
				if (s.getState() == BleServiceState.ServiceStateEnabled) {
					disableService(s.getUuid());

					//Change the new state to BLE not ready
					s.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
				}
			}
		}
	}

	/**
	 * This will retry to enable all the pending service when Bluetooth turns on again.
	 */
	public void retryPendingServices() throws BleConnectException, ServiceWrongStateException, AttException {
		// Does nothing while the adapter is off. The UUIDs are gathered under listLock and enabled
		// outside it. Each enableService call can block up to 1000 ms while stateLock stays held,
		// and the first exception stops the remaining services.
		synchronized (stateLock) {
            if (isAdapterOn()) {
                //put all the defined service on a internal array first
                ArrayList<UUID> tempServiceList = new ArrayList<UUID>(10);
                synchronized (listLock) {
                    for (BleService s: services) {
                        if (s.getState() == BleServiceState.ServiceStateEnabled_BLE_not_ready)
                            tempServiceList.add(s.getUuid());
                    }
                }

                for (UUID serviceUuid: tempServiceList)
                    enableService(serviceUuid);
            }
        }
	}

	/**
	 * This will change the GATT's server mode.
	 * @param mode
	 */
	public void setServerMode(BleLibMode mode) {
		// Only BleLibModeSlave changes the handling in onConnectionStateChange.
		serverMode = mode;
	}

	/**
	 * Connects the local GATT server to another BLE device.
	 *
	 * Please note this method will only give a response about the command execution, the real
	 * connection will be complete then after if the device is in range.
	 *
	 * @return True if the connection command was accepted
	 */
	public boolean connect(DeviceConnection device) throws AttException {
		if (gattServer == null)
			throw new AttException("No Valid GATT Server found");

		if (device == null)
			throw new AttException("No Valid device found");

		if (!device.hasDevice())
			throw new AttException("No Valid device found");

		boolean res;
		try {
			// autoConnect is false, so this is a direct connection attempt. The device is stored
			// in deviceManager only after the platform accepts the command.
			res = gattServer.connect(device.getDevice(), false);
		} catch (Exception e) {
			throw new AttException(e);
		}

		//Check if there was any error
		if (!res)
			throw new AttException("Error while connecting to device.");

		//Save the target device to the internal manager to avoid losing the reference
		deviceManager.setConnection(device);

		return res;
	}

	//Services
	//-----------------------------------------------------------------------------
	/**
	 * This will disable a certain service from the internal array of services.
	 * @param serviceUuid The UUID of service to be disabled.
	 * @return True if the service could be disabled properly.
	 */
	public boolean disableService(UUID serviceUuid) throws AttException {
		// The state changes to Disabled before the server removal and even when the server is
		// closed (returns false). The read and write callbacks reject non-Enabled services, so
		// requests stop before the removal finishes.
		synchronized (stateLock) {
			//get the service based on its UUID
			BleService service = findServiceByUuid(serviceUuid);

			if (service == null)
				return false;

			//Assume the disable will be done properly.
			service.setState(BleServiceState.ServiceStateDisabled);

			if (isServerOpen()) {
				return removeServiceFromServer(service);
			}

			return false;
		}
	}

	/**
	 * This will change the current level on one of the defined characteristics that belong to a
	 * certain service.
	 * @param serviceUuid The UUID of the Service where the characteristic is placed.
	 * @param characteristicUuid The UUID of the characteristic to be modified.
	 * @param value Byte array with the new value.
	 * @param length Length of the byte array.
	 * @throws BleConnectException
	 * @throws ServiceWrongStateException
	 * @throws BleWriteException
	 */
	public boolean notifyCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] value, int length)
			throws BleConnectException, ServiceWrongStateException, BleWriteException {

		//Get the current service from its UUID
		BleService service = findServiceByUuid(serviceUuid);

		// Only the stored characteristic value is updated. Nothing in this method sends anything
		// to the remote device.
		if (service == null)
			throw new BleConnectException("Service not found");

		//Check the state of the service
		if (service.getState() != BleServiceState.ServiceStateEnabled)
			throw new ServiceWrongStateException("Service in wrong state");

		//Get the characteristics for the current service
		ArrayList<CharacteristicBuffer> chars = service.getCharacteristics();

		CharacteristicBuffer cBuffer = null;

        //Get the characteristic buffer from the given UUID
        for (CharacteristicBuffer c: chars) {
            if (c.getUuid().equals(characteristicUuid)) {
                cBuffer = c;
                break;
            }
        }

        if (cBuffer == null)
            throw new BleWriteException("Characteristic not found");

        //otherwise update the internal value
		cBuffer.write(value, 0);
		cBuffer.commit();

		return true;
	}
	//-----------------------------------------------------------------------------

	/**
	 * Method called when there was one disconnection and the buffer for the read and write operations
	 * should be cleared.
	 */
	public void clearCache() {
		// The transfer flags (read/write in progress) are left as they are. Only the cached
		// references are dropped.
		readCharacteristic = null;
		writeCharacteristic = null;
		currentService = null;
	}

	/**
	 * This will add a certain service to the internal list.
	 * This does not means the service is already registered at android level.
	 * @param s Reference to the service to be added.
	 */
	public void addService(BleService s) throws DuplicateServiceException {
		// Duplicates are detected by service UUID. An added service sits in the list as Added and
		// is not registered with the server until enableService runs.
		synchronized (listLock) {
			boolean isRepeated = false;

			//check if the current service was already added
			for (BleService cur : services) {
				if (cur.getUuid().equals(s.getUuid()))
					isRepeated = true;
			}

			//if the service was already added before then abort
			if (isRepeated)
				throw new DuplicateServiceException("Service already found.");

			//Update the service status
			s.setState(BleServiceState.ServiceStateAdded);

			//if not repeated then add this to the list
			services.add(s);
		}
	}

	/**
	 * This will register a certain service to the internal Bluetooth Gatt server.
	 * @param serviceUuid Desired service UUID to register.
	 * @return True if the service was properly registered.
	 */
	public boolean enableService(UUID serviceUuid)
			throws BleConnectException, ServiceWrongStateException, AttException  {
		// Init and Enabling are rejected. Enabled and BLE-not-ready are accepted, so a retry can
		// register a service again.
		synchronized (stateLock) {
			//get the service from its UUID value
			BleService service = findServiceByUuid(serviceUuid);

			if (service == null)
				throw new BleConnectException("Service " + serviceUuid + "not found");

			BleServiceState serviceState = service.getState();

			//validate the current state of the service
			if (serviceState != BleServiceState.ServiceStateAdded &&
					serviceState != BleServiceState.ServiceStateDisabled &&
					serviceState != BleServiceState.ServiceStateEnabled &&
					serviceState != BleServiceState.ServiceStateEnabled_BLE_not_ready) {
				throw new ServiceWrongStateException("Service in wrong state: " + serviceState);
			}

			//If bluetooth is off, just change the state of the service now
			if (!isAdapterOn()) {
				// With the adapter off or the server closed, the service is only marked
				// BLE-not-ready, which is the state retryPendingServices looks for.
				service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
				return false;
			}

			//If the Gatt Server is closed, just change the state of the service now
			if (!isServerOpen()) {
				service.setState(BleServiceState.ServiceStateEnabled_BLE_not_ready);
				return false;
			}

            //Initialize the add result value (before adding a new service)
            serviceAddResult = false;

            //add the current service to the main Gatt Server
            if (addServiceToServer(service) == false)
                return false;

            //Wait before return. After 1000 ms will return anyway (but with a failed state)
            if (serviceAddResult == false) {
                try {
                    synchronized (notifyLock) {
                        notifyLock.wait(1000);
                    }
                } catch (Exception e) {
                    //make it fail
                    serviceAddResult = false;
                }
            }

            //Get a copy of the status on separate variable
            boolean returnResult = serviceAddResult;

            //clear the variable
            serviceAddResult = false;

            //return the result now
            return returnResult;
		}
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------

	//GATT Callbacks
	//-----------------------------------------------------------------------------
	@Override
	public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
			BluetoothGattCharacteristic characteristic) {
		// Only the device held in deviceManager is served. Requests from any other device are
		// answered with an error and disconnected.
		DeviceConnection requestor = deviceManager.getConnection();

		if (requestor == null)
			return;

		if (device == null)
			return;

		try {
			//If the request comes from another device, abort here
			if (!requestor.getDevice().equals(device))
				throw new AttException(AttErrorCode.AttErrorInsufficientResources);

			//get the service of the characteristic received
			UUID receivedServiceUuid = characteristic.getService().getUuid();
			BleService service = findCachedService(receivedServiceUuid);

			/*
			 * There are two reasons why the service could not be found:
			 * Reason 1: Data was received from an unknown service
			 * Reason 2: Data was received in the middle of a disable service
			 *
			 * For both a proper error is given so that the client disconnects.
			 */
			if (service == null)
				throw new AttException(AttErrorCode.AttErrorInvalidHandle);

			if (service.getState() != BleServiceState.ServiceStateEnabled)
				throw new AttException(AttErrorCode.AttErrorInvalidHandle);

			// currentService and readCharacteristic are cached so the long-read follow-up requests
			// skip the list search.
			CharacteristicBuffer dataBlockV2 = findReadCharacteristic(service, characteristic.getUuid());

			if (dataBlockV2 == null)
				throw new AttException(AttErrorCode.AttErrorInvalidHandle);

			currentService = service;
			readCharacteristic = dataBlockV2;

			// The offset may equal the read length, which gives an empty final chunk.
			if (!isValidOffset(offset, dataBlockV2.getReadLength()))
				throw new AttException(AttErrorCode.AttErrorInvalidOffset);

			// Example with maxPayload 22 and read length 50: offsets 0 and 22 give true, so the
			// read stays in progress. Offset 44 gives 66 > 50, so this is the last chunk and
			// onReadCompleted fires.
			boolean directResponse = fitsPayload(offset, dataBlockV2.getReadLength());

			//Check if this is a new operation
			if (readInProgress == false) {
				//a new operation was started
				readInProgress = true;

				//remember the offset at which the operation started
				readOffset = offset;

				if (listener != null)
					readResult = listener.onCharacteristicRequest(service, dataBlockV2, requestor.getUuid(), readOffset);
				else
					readResult = false;
			}

			if (!readResult) {
				// A refused read still gets status 0 with no value, because sendResponse always
				// sends success. The read state is cleared for the next request.
				sendResponse(requestId, 0, null);
				readInProgress = false;
				readResult = false;
				readOffset = 0;
			} else {
				byte[] characteristicValue = dataBlockV2.readFrom(offset);
				sendResponse(requestId, offset, characteristicValue);

				if (!directResponse) {
					if (listener != null)
						listener.onCharacteristicRead(service, dataBlockV2, requestor.getUuid(), readOffset);

					//Reset all the variables to their default value
					readInProgress = false;
					readResult = false;
					readOffset = 0;
				}
			}
		} catch (AttException ex) {
			/*
			 * The operation status is the error from the BT spec, so that it
			 * is sent back to the client before disconnecting.
			 */
			disconnectWithError(requestId, device, ex.getError().getCode());
		}
	}

	@Override
	public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
			BluetoothGattCharacteristic characteristic, boolean preparedWrite,
			boolean responseNeeded, int offset, byte[] value) {

		// A writer arriving with no current connection becomes the connection. Any other device
		// afterwards is rejected and disconnected.
		if (device == null)
			return;

		if (deviceManager.getConnection() == null)
			deviceManager.connect(device);

		DeviceConnection connection = deviceManager.getConnection();

		if (connection == null)
			return;

		CharacteristicBuffer dataBlockV2 = null;

		try {
			//If the request comes from another device, abort here
			if (!connection.getDevice().equals(device))
				throw new AttException(AttErrorCode.AttErrorWriteNotPermitted);

			//get the service of the characteristic received
			UUID receivedServiceUuid = characteristic.getService().getUuid();

			//get the service with that given UUID (use a cached version if possible)
			BleService service = findCachedService(receivedServiceUuid);

            /*
			 * There are two reasons why the service could not be found:
			 * Reason 1: Data was received from an unknown service
			 * Reason 2: Data was received in the middle of a disable service
			 *
			 * For both a proper error is given so that the client disconnects.
			 */
            if (service == null)
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);

            if (service.getState() != BleServiceState.ServiceStateEnabled)
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);

            //check if the characteristic received was correct
            dataBlockV2 = findWriteCharacteristic(service, characteristic.getUuid());

            if (dataBlockV2 == null)
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);

            currentService = service;
            writeCharacteristic = dataBlockV2;

            // A plain write that arrives while a prepared write is pending discards the staged
            // data and ends the prepared sequence.
            if (!preparedWrite && writePending) {
                //Disable the flag an clear the buffer since it should be cut now
                writeStarted = false;
                writePending = false;
                dataBlockV2.reset();
            }

            //Check now if a prepared write operation starts
            if (preparedWrite && !writeStarted) {
                writeStarted = true;
                writePending = true;
            }

            // Example: capacity 20, offset 10 and 12 bytes gives 22 > 20, so the write is rejected
            // before any byte is written.
            if (value.length + offset > dataBlockV2.getCapacity())
                throw new AttException(AttErrorCode.AttErrorInvalidHandle);

            dataBlockV2.write(value, offset);

            //accept to continue
            sendResponse(requestId, offset, value);

            //prepareWrite = false means that all the data has be received
            if (!preparedWrite && !writePending) {
                dataBlockV2.commit();

                if (listener != null)
                    listener.onCharacteristicWrite(service, dataBlockV2, connection.getUuid(), offset);
            }
        } catch (AttException ex) {
            //clear the write buffer to avoid being updated by mistake
            if (dataBlockV2 != null)
                dataBlockV2.clearWriteBuffer();

             /*
             * The operation status is the error from the BT spec, so that it
             * is sent back to the client before disconnecting.
             */
            disconnectWithError(requestId, device, ex.getError().getCode());
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        try {
            // In slave mode, a disconnect from the known device frees deviceManager before the
            // checks below. A second connect while one is already established is ignored.
            if (serverMode == BleLibMode.BleLibModeSlave) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    DeviceConnection conn = deviceManager.getConnection();

                    if (conn != null && device.equals(conn.getDevice())) {
                        deviceManager.disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (connectionState == ConnectionState.BleConnectionStateConnected) {
                        //A connection was already established and will then be not able to connect
                        if (deviceManager.getConnection() != null)
                            return;
                    }
                }
            }

            //Get the device from the connection manager
            DeviceConnection conn = deviceManager.getConnection();

            // Events from devices other than the current connection are ignored, and so are
            // non-success statuses.
            if (conn != null) {
                if (conn.hasDevice()) {
                    if (!conn.getDevice().equals(device))
                        return;
                }
            }

            if (status != BluetoothGatt.GATT_SUCCESS)
                return;

            //Reset the payload size to its default value
            maxPayload = 22;

            //send the right status to the modules up above
            switch (newState) {

                case BluetoothProfile.STATE_CONNECTED:
                    connectionState = ConnectionState.BleConnectionStateConnected;
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    connectionState = ConnectionState.BleConnectionStateDisconnected;
                    break;
            }

            // The listener is called for any other newState too, with connectionState unchanged.
            // Exceptions are swallowed because this runs on a Bluetooth callback thread.
            if (listener != null)
                listener.onConnectionStateChanged(connectionState);
        } catch (Exception e) { }
    }

    @Override
    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
            BluetoothGattDescriptor descriptor) {
        // Not implemented here
        return;
    }

    @Override
    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
            BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded,
            int offset, byte[] value) {
        // Not implemented here
        return;
    }

    @Override
    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {

        //If the execute parameter was set to true and there is any write operation pended...
        if (execute && this.writePending && writeCharacteristic != null) {

            try {
                DeviceConnection connection = deviceManager.getConnection();

                //Commit the changes now on the selected characteristic
                writeCharacteristic.commit();

                //Communicate the success here
                sendResponse(requestId, 0, null);

                if (listener != null)
                    listener.onCharacteristicWrite(currentService, writeCharacteristic,
                            connection.getUuid(), 0);
            } catch (Exception e) {
                //Do nothing for now...
            } finally {
                /*
                 * Always disable the writePending flag and the writeStarted for system safety.
                 */
                writePending = false;
                writeStarted = false;
            }

        }

        if (!execute) {
            try {
                if (writeCharacteristic != null)
                    writeCharacteristic.clearWriteBuffer();

                sendResponse(requestId, 0, null);
            } catch (Exception e) {
                //Do nothing for now...
            }
        }

        //Safety reset
        writePending = false;
        writeStarted = false;
    }

	@Override
	public void onMtuChanged(BluetoothDevice device, int mtu) {
		DeviceConnection connection = deviceManager.getConnection();

		if (connection == null)
			return;

		if (device == null)
			return;

		if (!connection.getDevice().equals(device)) {
			return;
		}

		// Leaves room for the 1-byte ATT read-response header. Example: mtu 185 gives maxPayload
		// 184.
		maxPayload = mtu - 1;
	}

    @Override
    public void onNotificationSent(BluetoothDevice device, int status) {
        //Do nothing for now
    }

	@Override
	public void onServiceAdded(int status, BluetoothGattService service) {
        //Inform the function barrier that the service was added successfully
        try {
            //avoid deadlock
            try {
                // Returns the permit that addServiceToServer kept after a successful addService.
                // Without this, the next add would wait on acquireLock and time out after 1000 ms.
                releaseLock();
            } catch (AttException ignored) { }

            if (status != BluetoothGatt.GATT_SUCCESS)
                throw new Exception("Service add failed");

			BleService s = null;

            synchronized (listLock) {
				//get the service
                s = findServiceByUuid(service.getUuid());

                if (s == null)
                    throw new Exception("getService is null");

                // Enabling rather than Enabled: read and write requests keep being rejected until
                // finishEnabling runs.
                s.setState(BleServiceState.ServiceStateEnabling);
            }

            if (listener != null)
				listener.onServiceAdded(s);

            //...set to true here
            serviceAddResult = true;
        } catch (Exception e) {
            serviceAddResult = false;
        }

        //Notify to the method that the is waiting for this result
        synchronized (notifyLock) {
            // Wakes enableService, which is waiting on notifyLock for at most 1000 ms.
            notifyLock.notifyAll();
        }
    }

	/**
	 * Removes all the services currently registered as Enabled.
	 */
	public void clearServices() throws AttException {
        if (gattServer == null)
            throw new AttException("No Valid GATT Server found");

        //This variable will copy all the services temporally here
        ArrayList<BleService> servicesCopy = new ArrayList<BleService>(10);
        // Enabled services are collected under listLock. Disabling runs after the lock is
        // released, and the whole list is emptied afterwards.
        synchronized (listLock) {
            for (BleService s: services) {
                if (s.getState() == BleServiceState.ServiceStateEnabled)
                    servicesCopy.add(s);
            }
        }

        //Transfer this list here outside the synchronized block
        try {
            for (BleService s: servicesCopy)
                disableService(s.getUuid());
        } finally {
            synchronized (listLock) {
                services.clear();
            }
        }
    }

	/**
	 * This will disconnect the current connected devices from this service.
	 */
	public void disconnect() throws AttException {
		DeviceConnection conn = deviceManager.getConnection();

		if (gattServer == null)
			throw new AttException("No Valid GATT Server found");

		if (conn == null)
			throw new AttException("No Valid device found");

		if (!conn.hasDevice())
			throw new AttException("No Valid device found");

		try {
			// deviceManager is cleared only if cancelConnection did not throw.
			gattServer.cancelConnection(conn.getDevice());
		} catch (Exception e) {
            throw new AttException(e);
		}

		deviceManager.disconnect();
	}

	/**
	 * Removes a certain service from the internal Gatt Server.
	 * @param serviceUuid The UUID of the service to be removed.
	 */
	public void removeService(UUID serviceUuid) throws BleConnectException, AttException {
		synchronized (stateLock) {
		synchronized (listLock) {
			BleService service = findServiceByUuid(serviceUuid);

			if (service == null)
				throw new BleConnectException("Service not found");

			//If the state is enabled, then just disable it
			if (service.getState() == BleServiceState.ServiceStateEnabled)
				disableService(serviceUuid);

			//just remove this service and return
			services.remove(service);
		}
		}
	}

	/**
	 * Loops thru all the services and confirm wrapping-up any incomplete enabling operation
	 * that may remain.
	 */
	public void finishEnabling() {
		//Create a temporal array just before to send the events out there
		ArrayList<BleService> tempList = new ArrayList<BleService>(10);

		// Every Enabling service becomes Enabled. Listeners are called outside listLock so they
		// may work on the service list.
		synchronized (listLock) {
			for (BleService s: services) {
				if (s.getState() == BleServiceState.ServiceStateEnabling) {
					s.setState(BleServiceState.ServiceStateEnabled);

					//Add this reference to the temporal list here
					tempList.add(s);
				}
			}
		}

		//finally transmit the notification here
		for (BleService s: tempList) {
			if (listener != null)
				listener.onServiceChanged(s);
		}
	}

	/**
	 * This will return the UUID of the remote device connected to this mobile device.
	 * @return The UUID of the connected remote device.
	 */
	public UUID getTargetUuid() {
		return deviceManager.getUuid();
	}
	//-----------------------------------------------------------------------------

	//-----------------------------------------------------------------------------
	//Helper functions
	//--------------------------------------------------------------------------------------------
	/**
	 * This function will call the sendResponse() method from the internal gatt server with the
	 * given parameter. Since the gatt_status in this BLE library is assumed as 0 (GATT_SUCCESS)
	 * this value is hard-coded directly inside this method.
	 *
	 * @param requestId int to identify the previous received Read or Write request.
	 * @param offset Current offset value.
	 * @param value Assumed response payload to be sent back to the client.
	 */
	private void sendResponse(int requestId, int offset, byte[] value) {
		// Requires a current connection in deviceManager. The response always goes to that device
		// with status GATT_SUCCESS.
		gattServer.sendResponse(deviceManager.getConnection().getDevice(), requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
	}

	/**
	 * This will take care of the reset of the internals property of this class and then closes
	 * the GATT connection at the lowest level.
	 *
	 * @param requestId
	 * @param device
	 * @param operationStatus
	 */
	private void disconnectWithError(int requestId, BluetoothDevice device,
                                     int operationStatus) {
        // All caches and transfer flags are cleared so the next connection does not reuse a
        // half-done read or write.
        readCharacteristic = null;
        writeCharacteristic = null;
        currentService = null;

        writeStarted = false;
		readInProgress = false;
        writePending = false;
		readResult = false;
		readOffset = 0;

		//disconnect accordingly
		byte[] emptyResponse = new byte[0];

        // The error status is sent with an empty payload. The 100 ms pause gives it time to go out
        // before cancelConnection drops the link.
        gattServer.sendResponse(device, requestId, operationStatus, 0, emptyResponse);

        //Give time to send the response
        try { Thread.sleep(100); } catch (InterruptedException ignored) {}

        //Disconnect now the device
        gattServer.cancelConnection(device);
    }

	/**
	 * This will take care of locking the semaphore operationLock and then checking whether
	 * this was a success or not.
	 * In addition, this method will make the Thread stand by a number of time (1000ms) before
	 * treating this as a failure.
	 */
	private void acquireLock() throws AttException {
		try {
			// Waits at most 1000 ms. A timeout and an interrupt both become an AttException.
			if (operationLock.tryAcquire(1000, TimeUnit.MILLISECONDS) == false)
				throw new AttException("Error while acquire the lock");
		} catch (InterruptedException ex) {
			throw new AttException("Error while acquire the lock");
		}
	}

    /**
     * This will take care of releasing the semaphore, since the operation using it was already
     * done.
     */
    private void releaseLock() throws AttException {
        //Release the operationLock semaphore here, before to return
        try {
            operationLock.release();
        } catch (Exception e) {
            throw new AttException("Error while release the lock");
        }
    }
	//--------------------------------------------------------------------------------------------

	//Helper functions with the read and write operation from the GATT Server
	//--------------------------------------------------------------------------------------------
	/**
	 * This will check if a certain offset is valid or not.
	 * @param offset Current offset for a certain operation.
	 * @param length Length of the data to be transmitted.
	 * @return True if the offset is valid or not.
	 */
	private boolean isValidOffset(int offset, int length) {
		/*
		 * The case when length == offset is still valid.
		 */
		return offset <= length;
	}

	private boolean addServiceToServer(BleService service) throws AttException {
		synchronized (stateLock) {
			// On success the permit stays held until onServiceAdded releases it. Every failure
			// path releases it here.
			acquireLock();

            //check the operation status
            boolean operationStatus = false;

            try {
                BluetoothGattService androidService = service.getService();

                if (androidService == null)
                    throw new AttException("Gatt service is null");

                //Check if this service wasn't added before by any reason
                if (gattServer.getServices().contains(androidService)) {
                    releaseLock();
                    return false;
                }

                operationStatus = gattServer.addService(androidService);

                //if the service could be added then keep the operationLock closed and end this block now
                if (operationStatus)
                    return operationStatus;

                releaseLock();
                return false;
            } catch (Exception ex) {
                releaseLock();
                throw new AttException(ex);
            }
        }
    }

	private boolean removeServiceFromServer(BleService service) throws AttException {
		synchronized (stateLock) {
            boolean res = false;

            try {
                // The permit is held only for the duration of the removal and is always released
                // in finally. A false from removeService becomes an exception, so onServiceRemoved
                // fires only on success.
                acquireLock();

                //get the flag from the remove operation
                res = gattServer.removeService(service.getService());

                if (res == false)
                    throw new AttException("Error during Gatt Service removal");

                //Notify to the upper layer that the service was removed
                if (listener != null)
                    listener.onServiceRemoved(service);

            } catch (Exception ex) {
                throw new AttException(ex);
            } finally {
                releaseLock();
            }

            return res;
        }
    }

    private boolean fitsPayload(int offset, int length) {
        // True means at least maxPayload bytes remain from offset, so more read chunks follow.
        // Length 0 at offset 0 gives false at once.
        boolean lastBuffer = (offset + maxPayload) > length;
        return !lastBuffer;
    }

	//Auxiliary functions
	//--------------------------------------------------------------------------------------------
	/**
	 * This will search among all the defined services on this Bluetooth GATT server and retrieve
	 * the one with the same UUID as the supply in the parameter of this function.
	 * @param uuid UUID of the service to be found.
	 * @return A local service reference if any matches the given UUID. Null otherwise.
	 */
	private BleService findServiceByUuid(UUID uuid) {
		synchronized (listLock) {
			// Returns the first match by UUID, or null when none matches.
			for (BleService service: services)
				if (service.getUuid().equals(uuid))
					return service;

			return null;
		}
	}

	/**
	 * This will return a cached Service if the UUID matches or the found one if not.
	 * @param uuid UUID of the service to be found.
	 * @return BleService The service found or null if not.
	 */
	private BleService findCachedService(UUID uuid) {
		//get the service with that given UUID
        if (currentService != null) {
            // A cache hit needs only a matching UUID. Callers check the state themselves.
            if (currentService.getUuid().equals(uuid))
                return currentService;
        }

        return findServiceByUuid(uuid);
    }

	/**
	 * This will find a certain characteristic by its UUID inside a certain service.
	 * @param service BleService where to search for the characteristic.
	 * @param uuid UUID of the characteristic to be found.
	 * @return CharacteristicBuffer with the found characteristic.
	 */
	private CharacteristicBuffer findCharacteristic(BleService service, UUID uuid) {
		for (CharacteristicBuffer b: service.getCharacteristics()) {
			if (b.getUuid().equals(uuid))
				return b;
		}

		return null;
	}

	private CharacteristicBuffer findReadCharacteristic(BleService service, UUID uuid) {
        if (readCharacteristic != null) {
            if (readCharacteristic.getUuid().equals(uuid)) {
                // The cached buffer is reused only while it still belongs to this service, so a
                // buffer from another service with the same UUID is never returned.
                if (service.getCharacteristics().contains(readCharacteristic))
                    return readCharacteristic;
            }
        }

        return findCharacteristic(service, uuid);
    }

	private CharacteristicBuffer findWriteCharacteristic(BleService service, UUID uuid) {
        if (writeCharacteristic != null) {
            if (writeCharacteristic.getUuid().equals(uuid)) {
                if (service.getCharacteristics().contains(writeCharacteristic))
                    return writeCharacteristic;
            }
        }

        return findCharacteristic(service, uuid);
    }
	//--------------------------------------------------------------------------------------------
}
