/*
 * Bridges a BleManager to an app-facing BleLibraryCallback. It turns a project id and id mode into
 * service UUIDs, and asks the manager to add, connect, read, write or subscribe to those services.
 * It also forwards the manager's ConnectionListener events to the callback, tagged with the BLE
 * source. Callers set a listener and then call init, which builds the base owner UUIDs, creates
 * the manager and requests a role; the service methods act only after init succeeds. When the
 * manager confirms that role in onModeChanged, the UUIDs are rebuilt and each known service is
 * recreated. UUID building reads currentMode and rewrites uuidModePart, so its result depends on
 * the role active at call time.
 */
package app.ble.core;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.UUID;

import app.ble.callback.AidMode;
import app.ble.callback.BleLibraryCallback;
import app.ble.callback.LibSource;
import app.ble.callback.LibState;

public final class BleLib implements ConnectionListener {

	/**
	 * Every callback to the listener carries this source value.
	 */
	private static final LibSource librarySource;
	
	static {
		// Calls LibraryInitializer.getInstance() when the class loads, so it happens before any
		// BleLib is constructed.
		LibraryInitializer.getInstance();
		librarySource = LibSource.LibSourceBle;
	}
	
	private final Context context;
	private BleLibraryCallback listener;
	/**
	 * Role read by buildServiceUuid; starts as master and changes only when onModeChanged confirms
	 * the requested role.
	 */
	private BleLibMode currentMode;
	/**
	 * Set true only by a successful init; while false, the service methods return false without
	 * touching the manager.
	 */
	private boolean ready = false;
	private BleLibMode requestedMode;
	/**
	 * Null until init creates it and again after release; the getters fall back to defaults while
	 * it is null.
	 */
	private BleManager serviceHost;
	/**
	 * Owner UUIDs built with project id 0 for the two id modes; added services get the one
	 * matching their mode, and the project one is also the scan filter.
	 */
	private UUID mobileUuid;
	private UUID projectUuid;
	/**
	 * Used as characteristic UUIDs: the master one for each service's write buffer, the slave one
	 * for the read buffer and for setServiceData writes.
	 */
	private final UUID masterServiceUuid;
	private final UUID slaveServiceUuid;
	private String uuidVersionPart = "0001";
	private String masterModePart = "11";
	private String slaveModePart = "10";
	private String projectIdModePart = "00";
	private String mobileAppModePart = "10";
	/**
	 * buildServiceUuid reassigns this before reading it, so this initial value never reaches a
	 * built UUID.
	 */
	private String uuidModePart = slaveModePart + projectIdModePart;
	private String uuidMiddlePart = "8000";
	private String uuidNodePart = "E83935499F35";
	private boolean disabledNotified = false;

	public BleLib(Context context) {
		this.listener = null;
		this.context = context;
		this.currentMode = BleLibMode.BleLibModeMaster;
		this.masterServiceUuid = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
		this.slaveServiceUuid = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");
	}

	/**
	 * Reads bits 4 to 7 of the most significant half, which is the third digit of the UUID's third
	 * group, the mode group built by buildServiceUuid. For example, group 1010 (slave plus mobile
	 * app) gives 1, and group 1100 (master plus project id) gives 0.
	 */
	private AidMode getIdMode(UUID id){
	    long ani = id.getMostSignificantBits();
	    int m = (int)(ani >> 4) & (0xF);
	    // id mode nibble 1: mobile app id, anything else: project id
	    
	    if (m == 1) {
	    	return AidMode.MobileAppIdMode;
	    } else {
	    	return AidMode.ProjectIdMode;
	    }
	}
	
	/**
	 * An exception thrown by the listener is swallowed, so it does not propagate into the state
	 * handling that called this.
	 */
	private void notifyState(LibState state) {
		try {
			if(this.listener!=null) {
				this.listener.onStatusChanged(librarySource, state);
			}
		} catch (Exception e){
		}
	}

	/**
	 * The unsigned shift keeps the top 32 bits, the UUID's first group, as a non-negative value up
	 * to 0xFFFFFFFF.
	 */
	private long getProjectId(UUID id) {		
	    long mani = id.getMostSignificantBits();
	    long hi = mani >>> 32;
	    return hi;
	}
	
	/**
	 * Joins the hex project id, the fixed version, a mode group, and fixed middle and node parts.
	 * The mode group is the role prefix plus the id mode suffix; for instance, slave role with
	 * mobile app mode gives 1010. Every failure, including an unsupported role, is rethrown as
	 * BleLibraryException.
	 */
	private UUID buildServiceUuid(long projectId, AidMode idmode) throws BleLibraryException {
		try {
			String projectIdHexString = BleUtils.bytesToHex(BleUtils
					.longToBytes(projectId));
			String prefix;
			if (this.currentMode == BleLibMode.BleLibModeMaster) {
				prefix = this.masterModePart;
			} else if (this.currentMode == BleLibMode.BleLibModeSlave) {
				prefix = this.slaveModePart;
			} else {
				throw new BleLibraryException("Wrong Mode");
			}
			uuidModePart = prefix;
			switch(idmode) {
			case MobileAppIdMode:
				uuidModePart += mobileAppModePart;
				break;
			case ProjectIdMode:
				uuidModePart += projectIdModePart;
				break;
			default:
				throw new BleLibraryException("Wrong Mode");
			}

			return UUID.fromString(projectIdHexString + "-"
					+ this.uuidVersionPart + "-" + this.uuidModePart + "-"
					+ this.uuidMiddlePart + "-" + this.uuidNodePart);
		} catch (Exception e) {
			throw new BleLibraryException(e);
		}
	}
	
	/**
	 * Each forwarding callback recovers project id and id mode from the service UUID and does
	 * nothing when no listener is set; write requests arrive as onData with the buffer's bytes.
	 */
	@Override
	public void onWriteRequest(BleService service,
			CharacteristicBuffer buffer, UUID deviceUuid, int additionalParam) {
		if (this.listener != null) {			
			this.listener.onData(librarySource, getProjectId(service.getUuid()),getIdMode(service.getUuid()),
					buffer.getBytes(), deviceUuid);
		}
	}

	@Override
	public void onReadRequest(BleService service,
			CharacteristicBuffer buffer, UUID deviceUuid, int additionalParam) {
		// Read requests are reported to the listener as onFinish.
		if (this.listener != null) {			
			this.listener.onFinish(librarySource, getProjectId(service.getUuid()),getIdMode(service.getUuid()),
					buffer.getBytes(), deviceUuid);
		}
	}

	@Override
	public void onServiceRemoved(BleService service) {		
		if (this.listener != null) {			
			this.listener.onStop(librarySource, getProjectId(service.getUuid()),getIdMode(service.getUuid()));
		}
	}

	@Override
	public void onServiceAdded(BleService service) {		
		if (this.listener != null) {			
			this.listener.onStart(librarySource, getProjectId(service.getUuid()),getIdMode(service.getUuid()));
		}
	}

	@Override
	public boolean onAccessRequest(BleService service,
			CharacteristicBuffer buffer, UUID deviceUuid, int additionalParam) {		
		if (this.listener != null) {			
			return this.listener.isActive(librarySource, getProjectId(service.getUuid()),getIdMode(service.getUuid()),
					deviceUuid);
		}
		// Without a listener, every access request is refused.
		return false;
	}

	@Override
	public void onModeChanged(BleLibMode mode) {
		// Mode changes that do not match the mode requested in init are ignored, leaving
		// currentMode unchanged.
		if(mode != this.requestedMode) {
			return;
		}
		this.currentMode = mode;
		try {
			// currentMode was updated above, so these owner UUIDs and the scan filter now carry
			// the confirmed role's prefix.
			this.projectUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
			this.mobileUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);			
			this.serviceHost.setScanFilter(this.projectUuid);
			
			for (BleService service : this.serviceHost.getDevices()) {
				long projectId = getProjectId(service.getUuid());
				AidMode idmode = getIdMode(service.getUuid());
				if(service.getState()==BleServiceState.ServiceStateEnabled) {
					this.serviceHost.connect(service.getUuid());
				}

				// Each existing service keeps its project id and id mode but gets a UUID with the
				// new role prefix; enabled services are connected first.
				service.recreateService(buildServiceUuid(projectId,idmode));
				
				switch (idmode) {
					case MobileAppIdMode:
						service.setOwnerUuid(this.mobileUuid);
						break;
					case ProjectIdMode:
				    default:
				    	service.setOwnerUuid(this.projectUuid);				    	
				    	break;
			    }
			}	
		}catch (BleLibraryException e){
			 // A failure stops the loop part-way and is reported only as a general error state.
			 notifyState(LibState.LibStateErrorGeneral);	
		}catch (BleException e) {
			 notifyState(LibState.LibStateErrorGeneral);	
		}
		}

	@Override
	public void onStateChanged(BleState state) {		
		// Map internal States to public SDK states
		
		switch (state) {
		case BleStateBleAdapterReady:
			break;
		case BleStateIdle:
			break;
		case BleStateInitDone:
			// Init completion is reported before startup, so a startup failure follows it with a
			// general error.
			notifyState(LibState.LibStateInitDone);
			try {
				this.serviceHost.startup();
			} catch (BleException e) {
				notifyState(LibState.LibStateErrorGeneral);	
			}
			break;
		case BleStateScanning:
		case BleStateAdvertising:
			// disabledNotified is true once Enabled has been sent. So Scanning followed by
			// Advertising yields one Enabled, and Disabled or WaitForRadio reports Disabled only
			// after an earlier Enabled.
			if(!this.disabledNotified) {
				notifyState(LibState.LibStateEnabled);
				this.disabledNotified=true;
			}
			break;
		case BleStateConnected:
			break;
		case BleStateConnecting:
			break;
		case BleStateDisconnected:
			if(this.listener!=null){
				// The UUID is taken from the manager at the time the disconnect is handled.
				this.listener.onDisconnect(librarySource, serviceHost.getConnectedUuid());
			}
			break;
		case BleStateDisconnecting:
			break;
		case BleStateDisabled:
			if(this.disabledNotified) {
				notifyState(LibState.LibStateDisabled);
				this.disabledNotified=false;
			}
			break;
		case BleStateErrorNotActivated:
			notifyState(LibState.LibStateErrorNotActivated);
			break;
		case BleStateErrorNotSupported:
			notifyState(LibState.LibStateErrorNotSupported);
			break;
		case BleStateReset:
			break;
		case BleStateWaitForRadio:
			if(this.disabledNotified) {
				notifyState(LibState.LibStateDisabled);
				this.disabledNotified=false;
			}
			break;
		default:
			// Any state without its own case is reported as a general error.
			notifyState(LibState.LibStateErrorGeneral);
			break;
		}
		 
	}

	public BleLibMode getMode() {
		if (this.serviceHost == null) {
			// Reports slave before init, although currentMode starts as master.
			return BleLibMode.BleLibModeSlave;
		} else {
			return this.serviceHost.getMode();
		}
	}

	public void setRssi(int rssi) throws BleLibraryException {
		// Accepts the signed byte range -128 to 127. An in-range value is passed to the manager's
		// connection priority, and nothing happens when there is no manager.
		if (rssi > 127 || rssi < -128) {
			throw new BleLibraryException("RSSI value out of range");
		} else {		    
			if(this.serviceHost!=null) {
				this.serviceHost.setConnectionPriority(rssi);
			}
		}
	}

	public synchronized boolean addService(long projectId, AidMode idmode)
			throws BleLibraryException {
		try {
			// The UUID is built before the ready check, so an unsupported role throws even when
			// not ready; when not ready, nothing is added and false is returned.
			UUID projs = buildServiceUuid(projectId, idmode);			
			
			if (this.ready) {
				// Each service gets two 250-byte buffers, a write-only one under the master UUID
				// and a read-only one under the slave UUID.
				final CharacteristicBuffer writeBuffer = new CharacteristicBuffer(
						250, this.masterServiceUuid, projs,
						BleAccess.BleAccessWriteOnly);
				final CharacteristicBuffer readBuffer = new CharacteristicBuffer(
						250, this.slaveServiceUuid, projs,
						BleAccess.BleAccessReadOnly);

				final ArrayList<CharacteristicBuffer> characteristics = new ArrayList<CharacteristicBuffer>(
						2);
				characteristics.add(writeBuffer);
				characteristics.add(readBuffer);

				// Mobile app services are owned by mobileUuid; every other mode falls through to
				// projectUuid.
				switch(idmode) {
					case MobileAppIdMode:
						this.serviceHost.addService(projs,
								characteristics, this.mobileUuid);
						break;
					case ProjectIdMode:
					default:
						this.serviceHost.addService(projs,
								characteristics, this.projectUuid);						
						break;
				}
			}
		} catch (DuplicateServiceException e) {
			// A duplicate surfaces as AdvertiseException; other manager failures surface as
			// BleLibraryException.
			throw new AdvertiseException("Service already exists", e);
		} catch (BleException e) {
			throw new BleLibraryException("Failed to add service", e);
		} catch (BleOperationException e) {
			throw new BleLibraryException("Failed to add service", e);
		}

		return this.ready;
	}

	public boolean setServiceData(long projectId, AidMode idMode, byte[] payload,
			int length) throws BleLibraryException {
		UUID projs = buildServiceUuid(projectId, idMode);
		try {
			if (this.ready) {
				// Data always goes to the characteristic under the slave UUID, and the manager's
				// result is returned.
				return this.serviceHost.write(projs,
						this.slaveServiceUuid, payload, length);
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new BleLibraryException("Failed to set Data", e);
		}
	}

	public boolean setPowerLevel(BlePowerLevel powerLevel) {
		if (this.serviceHost == null) {
			return false;
		} else {
			// Any failure is reported as false rather than thrown.
			try {
				this.serviceHost.setPowerLevel(powerLevel);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}

  
	public boolean setListener(BleLibraryCallback listener) {
		// A null listener is rejected and the previous one is kept.
		if(listener!=null) {
			this.listener = listener;
			return true;
		} else {
			return false;
		}
    }

	public int getRssi() {
		if (this.serviceHost == null) {
			// Returns -70 when there is no manager; otherwise returns the manager's connection
			// count.
			return -70;
		} else {
			return this.serviceHost.getConnectionCount();
		}
    }

	public void init(BleLibMode mode) throws BleLibraryException {	
	  BleState bleState = BleState.BleStateUnknown;
	  // Stored first so that onModeChanged can match the manager's confirmation against it.
	  this.requestedMode = mode;
      // API level 18 is the first Android level with the BLE APIs. Below it, or when a
      // BleException is raised, ready ends false; a UUID build failure instead propagates to the
      // caller.
      if (Build.VERSION.SDK_INT >= 18) {
          try {
        	  this.projectUuid = buildServiceUuid(0, AidMode.ProjectIdMode);
        	  this.mobileUuid = buildServiceUuid(0, AidMode.MobileAppIdMode);
        	  this.serviceHost = new BleManager(this.context, this);               	
        	  this.serviceHost.setScanFilter(this.projectUuid);
        	  // Only requests the role; currentMode changes when the manager calls onModeChanged
        	  // with this same mode.
        	  this.serviceHost.setMode(requestedMode);
            this.ready = true;
            return;
          }
          catch (BleException e) {            
          }
      }	         
      this.ready = false; 
    }

	/**
	 * Returns false when not ready; otherwise returns the manager's connect result for the built
	 * service UUID. Connect errors map to ConnectException, and wrong-state errors to
	 * ScanException.
	 */
	public synchronized boolean hasService(long projectId, AidMode idMode) throws BleLibraryException {
		try {
			if (!this.ready) {
				return false;
			} else {
				UUID service = buildServiceUuid(projectId, idMode);
				boolean connected = this.serviceHost.connect(service);				
				return connected;
			}
		} catch (BleConnectException e) {
			throw new ConnectException("Service not found", e);
		} catch (ServiceWrongStateException e) {
			throw new ScanException("Service has wrong state", e);
		} catch (BleException e) {
			throw new BleLibraryException("Error" , e);
		}
    }

	public synchronized boolean isServiceOpen(long projectId, AidMode idMode) throws BleLibraryException {
		// Built before the ready check, so UUID errors surface even when not ready; the answer is
		// the manager's read result for that service.
		UUID service = buildServiceUuid(projectId, idMode);
		try {
			if (!this.ready) {
				return false;
			} else {
				return this.serviceHost.read(service);
			}
		} catch (BleConnectException e) {
			throw new ConnectException("Service not found", e);
		} catch (ServiceWrongStateException e) {
			throw new ScanException("Service has wrong state", e);
		} catch (BleException e) {
			throw new BleLibraryException("Error" , e);
		}
    }

	public boolean isReady() {
    	if(this.serviceHost == null) { 
    		return false;
    	} else {
    		// Needs a manager, device support and a successful init all at once.
    		return (this.serviceHost.isSupported() && this.ready);
    	}	   	
    }

	public void release() throws BleLibraryException {
		try {
			// Without a manager this call fails and is rethrown as BleLibraryException.
			this.serviceHost.close();
			this.serviceHost = null;
		} catch(Exception e) {
			throw new BleLibraryException("Error during Ble Lib release", e);
		}
    }

	public synchronized boolean removeService(long projectId, AidMode idMode) throws BleLibraryException {
		try {
			if (this.ready) {
				UUID service = buildServiceUuid(projectId, idMode);
				// Passes the service UUID to the manager's subscribe call and returns ready, which
				// is true on this path.
				this.serviceHost.subscribe(service);
				return this.ready;
			} 
		} catch (BleConnectException e) {
			throw new ConnectException("Service not found", e);
		} catch (ServiceWrongStateException e) {
			throw new ScanException("Service has wrong state", e);
		} catch (BleException e) {
			throw new BleLibraryException("Error" , e);
		}
		// Reached only when not ready, so it returns false.
		return this.ready;	
    }

	public synchronized void stop() {
		if(this.serviceHost != null) { 
    		// Does nothing before init or after release.
    		this.serviceHost.stop();
    	}	   	
    }

  
}
