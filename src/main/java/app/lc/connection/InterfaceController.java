package app.lc.connection;

import app.ble.BleFacade;
import app.types.AddressingModeNative;
import app.types.Answer;
import app.types.BlobWrapper;
import app.types.CommInterface;
import app.types.ErrorCode;
import app.plugin.message.FileId;
import app.util.ByteUtils;
import app.util.CodecException;
import file.sync.FileObjectManager;
import file.sync.StorageException;

import java.util.ArrayList;
import java.util.Map;

/**
 * Interface controller activates and deactivates the communication interfaces and applies their configuration
 */
public class InterfaceController {
	/**
	 * Local File store
	 */
	private FileObjectManager fileObjectManager;
	/**
	 * Facade of Bluetooth Low Energy protocols
	 */
	private BleFacade bleFacade;
	/**
	 * connection manager
	 */
	private ConnectionManager connectionManager;
	
	/**
	 * Creates an InterfaceController
	 * @param fileObjectManager Local file store
	 * @param bleFacade the Bluetooth Low Energy facade
	 * @param connectionManager the connection manager
	 */
	public InterfaceController(FileObjectManager fileObjectManager, BleFacade bleFacade, ConnectionManager connectionManager) {
		this.fileObjectManager = fileObjectManager;
		this.bleFacade = bleFacade;
		this.connectionManager = connectionManager;
	}
	
	/**
	 * Checks the BLE role
	 * @return true if the BLE role is set and 'peripheral' or 'central', false otherwise
	 */
	private boolean isBleRoleSet() {
		return (bleFacade.getMode() != null && (bleFacade.getMode().equals("peripheral") || bleFacade.getMode().equals("central")));
	}
	
	/**
	 * Checks the device ID
	 * @return true if the device ID is set, false otherwise
	 */
	private boolean isDeviceIdSet() {
		return connectionManager.getResponseData().length > 0;
	}
	
	/**
	 * Checks the RSSI threshold
	 * @return true if the RSSI threshold is between 0 and -128, false if it's higher than 0 or lower than -128
	 */
	private boolean isRssiThresholdSet() {
		// Accepts the range -128 to 0 inclusive, so an unset value of 0 also passes this check.
		return !(bleFacade.getMaxPayload() > 0 || bleFacade.getMaxPayload() < -128);
	}
	
	/**
	 * Checks the SDK version
	 * @return true if the SDK version is set, false otherwise
	 */
	private boolean isSdkVersionSet() {
		return connectionManager.getContextData().length > 0;
	}
	
	/**
	 * Returns the answer for the specified file from the connection manager
	 * @param fileId the file's ID
	 * @return the answer for the file
	 * @throws ActivationException when no record matching the given ID could be found or an <tt>Exception</tt> occurred
	 */
	public Answer readTag(FileId fileId) throws ActivationException {
		try {
			Answer answer = connectionManager.getRequestEntry(fileId);
			if (answer == null) {
				throw new ActivationException(ErrorCode.FILE_NOT_FOUND);
			} else {
				return answer;
			}
		} catch (ActivationException e) {
			// Rethrowing with the same code and detail keeps FILE_NOT_FOUND from being swallowed
			// by the general catch below, which would turn it into GENERAL_ERROR.
			throw new ActivationException(e.getErrorCode(), e.getDetail());
		} catch (Exception e) {
			// Any other failure, including an unchecked one from the connection manager, loses its
			// cause and is reported only as GENERAL_ERROR.
			throw new ActivationException(ErrorCode.GENERAL_ERROR);
		}
	}
	
	/**
	 * Clears the caches of the File Store and shuts it down, then clears the requests and the response data. Finally it releases the Bluetooth Low Energy resources.
	 * @throws ActivationException when an exception has occurred
	 */
	public void release() throws ActivationException {
		// Caches are cleared before shutdown, and outside the try, so a failure here skips
		// shutdown and every cleanup step in the finally block.
		fileObjectManager.clearCaches();
		try {
			fileObjectManager.shutdown();
		} catch (Exception e) {
			throw new ActivationException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
		} finally {
			// Running in finally means requests, response data and the BLE facade are reset even
			// when shutdown fails; the shutdown error is still thrown afterwards.
			connectionManager.clearRequests();
			// An empty array makes isDeviceIdSet false, so activateInterface refuses to run again
			// until a new deviceId is applied.
			connectionManager.setResponseData(new byte[0]);
			bleFacade.release();
		}
	}
	
	/**
	 * Adds a request for polling the matching record with the given record Id
	 * @param recordId the record identifier
	 * @param silent the silent poll flag
	 * @param testMode the test mode poll flag
	 * @param uiMode the flag indicating UI usage
	 * @throws ActivationException when an exception has occurred
	 */
	public void startPoll(FileId recordId, boolean silent, boolean testMode, boolean uiMode) throws ActivationException {
		try {
			connectionManager.addRequest(recordId, silent, testMode, uiMode);
		} catch (Exception e) {
			throw new ActivationException(ErrorCode.GENERAL_ERROR);
		}
	}
	
	/**
	 * Applies the RSSI, power level, BLE role, device ID and SDK version values found in the <tt>configuration</tt> map.
	 * @param configuration the configuration values by key
	 * @throws ActivationException when a value could not be set or decoded
	 */
	public void applyConfig(Map<String, String> configuration) throws ActivationException {
		String rssi = configuration.get("rssi");
		String powerlevel = configuration.get("powerlevel");
		String bleRole = configuration.get("bleRole");
		String deviceId = configuration.get("deviceId");
		String sdkVersion = configuration.get("sdkVersion");
		
		// Settings are applied in order and the method stops at the first failure, so values
		// already applied stay in effect.
		if(rssi != null) {
			// A non-numeric "rssi" throws NumberFormatException, which is unchecked and escapes
			// without being wrapped in ActivationException.
			int rssiValue = Integer.parseInt(rssi);
			if(!bleFacade.setTimeout(rssiValue)) {
				throw new ActivationException(ErrorCode.GENERAL_ERROR, "Failed to set RSSI value: " + rssi);
			};
		}
		
		if(powerlevel != null) {
			if(!bleFacade.setPowerLevel(powerlevel)) {
				throw new ActivationException(ErrorCode.GENERAL_ERROR, "Failed to set Power Level value: " + powerlevel);
			};
		}
		
		if(bleRole != null) {
			if(!bleFacade.setMode(bleRole)) {
				throw new ActivationException(ErrorCode.GENERAL_ERROR, "Failed to set BLE Role value: " + bleRole);
			};
		}
		
		// Only hex decoding errors are caught here; a value that fails to decode leaves the
		// earlier settings in place, and if deviceId fails, sdkVersion is not applied at all.
		try {
			if(deviceId != null) {
				byte[] fromHex = ByteUtils.fromHex(deviceId);
				connectionManager.setResponseData(fromHex);
			}
			if(sdkVersion != null) {
				byte[] fromHex = ByteUtils.fromHex(sdkVersion);
				connectionManager.setContextData(fromHex);
			}
		} catch (CodecException e) {
			throw new ActivationException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Enqueues request payload into {@link ConnectionContext}<br/>
	 * When the <tt>payload</tt> is an empty byte array, nothing is enqueued
	 * @param payload the sent data buffer
	 * @param blobWrapper the protocol data type wrapper
	 * @param interfaceType the interface type
	 * @throws ActivationException when the interface is invalid or a ServiceException has occurred
	 */
	public void sendData(byte[] payload, BlobWrapper blobWrapper, CommInterface interfaceType) throws ActivationException {
		try {
			ConnectionContext context = connectionManager.getContext(interfaceType);
			if (context == null) {
				throw new ActivationException(ErrorCode.GENERAL_ERROR, "Invalid RfInterface");
			}
	
			// An empty payload passes the interface check and then returns silently, so the caller
			// cannot tell it from a successful enqueue.
			if (payload.length > 0) {
				context.enqueue(blobWrapper, payload);
			}
		} catch (ServiceException e) {
			throw new ActivationException(e.getErrorCode(), e.getLocalizedMessage());
		}
	}
	
	/**
	 * Activates the specified <tt>interfaceType</tt> for the <tt>ticketNumber</tt>, if the SDK Version and Device ID have been set<br/>
	 * The {@link CommInterface#BLE} interface additionally requires the BLE role and the RSSI threshold; for {@link CommInterface#HCE} a failed check is retried once after resetting the interface<br/>
	 * @param ticketNumber the ticket number
	 * @param status the addressing mode
	 * @param interfaceType the interface type
	 * @return true if the activation has been successfully performed, false otherwise
	 * @throws ActivationException when a required value is not set, the HCE activation failed or the interface is unknown
	 */
	public boolean activateInterface(long ticketNumber, AddressingModeNative status, CommInterface interfaceType) throws ActivationException {
		// The SDK version and device ID are checked before any interface-specific work, so neither
		// interface can activate while release() has cleared the device ID.
		if (!isSdkVersionSet()) {
			throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "SDK Version not set");
		}
		
		if (!isDeviceIdSet()) {
			throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Device Id not set");
		}
		
		if (interfaceType == CommInterface.BLE) {
			if (!isBleRoleSet()) {
				throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "No BLE Role set");
			}
			
			if (!isRssiThresholdSet()) {
				throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "RSSI threshold not set");
			}
			
			// A false result here is an ordinary refusal and is returned as false, not thrown,
			// unlike the missing-configuration cases above.
			if (!bleFacade.canTransmit(ticketNumber, status, interfaceType)) {
				return false;
			}
			
			if (!bleFacade.read(ticketNumber, status, interfaceType)) {
				return false;
			}
		} else if (interfaceType == CommInterface.HCE) {
			// HCE is reset with receive then write, in that order, before one recheck; a second
			// failure becomes an exception, not false.
			if (!bleFacade.canTransmit(ticketNumber, status, interfaceType)) {
				bleFacade.receive(ticketNumber, status, interfaceType);
				bleFacade.write(ticketNumber, status, interfaceType);
				if (bleFacade.canTransmit(ticketNumber, status, interfaceType) == false) {
					throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
				}
			}
			
			// HCE returns the read result directly, whereas BLE reaches the final true only after
			// both checks succeed.
			return bleFacade.read(ticketNumber, status, interfaceType);
		} else {
			throw new ActivationException(ErrorCode.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
		}
		
		return true;
	}
	
	/**
	 * Returns the status of the interface given as parameter whether it's supported or not
	 * @param interfaceType HCE or BLE
	 * @return true if the interface is supported
	 */
	public boolean isInterfaceSupported(CommInterface interfaceType) {
		return bleFacade.isReady(interfaceType);
	}
	
	/**
	 * Returns a list of files from the local File Store
	 * @return a list of files stored in the File Store
	 * @throws ActivationException when StorageException occurred
	 */
	public ArrayList<FileId> getTags() throws ActivationException {
		try {
			return fileObjectManager.listFiles();
		} catch (StorageException e) {
			throw new ActivationException(ErrorCode.GENERAL_ERROR, e.getLocalizedMessage());
		}
	}
	
	/**
	 * Deactivates the specified <tt>interfaceType</tt> for the <tt>ticketNumber</tt>. <br/>
	 * If the interface's context still waits for an answer of the same ticket and mode, the context is only marked as finished and false is returned
	 * @param ticketNumber the ticket number
	 * @param status the addressing mode
	 * @param interfaceType the interface type
	 * @return true if the deactivation has been successfully performed, false otherwise
	 * @throws ActivationException when the deactivation failed or the interface is unknown
	 */
	public boolean deactivateInterface(long ticketNumber, AddressingModeNative status, CommInterface interfaceType) throws ActivationException {
		boolean deactivated = false;
		if (interfaceType == CommInterface.BLE) {
			ConnectionContext bleContext = connectionManager.getContext(interfaceType);
			// While this context still waits for an answer for the same ticket and mode, it is
			// only marked finished and nothing is sent to the facade.
			if(!(bleContext.getPendingAnswer() && bleContext.getTicketNumber() == ticketNumber && bleContext.getStatus() == status)) {
				// If receive fails, false is returned without an exception; only a failed write
				// after a successful receive throws.
				deactivated = bleFacade.receive(ticketNumber, status, interfaceType);
				if(deactivated) {
					deactivated = bleFacade.write(ticketNumber, status, interfaceType);
					if(!deactivated) {
						throw new ActivationException(ErrorCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE interface failed");
					}
				}
			} else {
				// Returns false even though the deactivation request was handled, so false does
				// not always mean a failure.
				bleContext.setFinished(true);
				deactivated = false;
			}
		} else if (interfaceType == CommInterface.HCE) {
			ConnectionContext hceContext = connectionManager.getContext(interfaceType);
			// Same rule as the BLE branch: a pending answer for the same ticket and mode defers
			// the teardown.
			if(!(hceContext.getPendingAnswer() && hceContext.getTicketNumber() == ticketNumber && hceContext.getStatus() == status)) {
				deactivated = bleFacade.receive(ticketNumber, status, interfaceType);
				if(deactivated) {
					deactivated = bleFacade.write(ticketNumber, status, interfaceType);
					if(!deactivated) {
						throw new ActivationException(ErrorCode.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
					}
				}
			} else {
				hceContext.setFinished(true);
				deactivated = false;
			}
		} else {
			throw new ActivationException(ErrorCode.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
		}
		return deactivated;
	}
}
