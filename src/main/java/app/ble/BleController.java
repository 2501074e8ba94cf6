/*
 * Bridges the BLE library (BleLib) and the HCE library (HceLibrary) to the app's own transport
 * types. As BleLibraryCallback it receives library events, converts the source, addressing mode
 * and state enums, and routes them. Start, stop and status events go to the BleFacade, and data,
 * activity checks, finish and disconnect events go to the CommandProcessor. In the other
 * direction, facade calls are turned into library calls, each guarded by the bleReady or hceReady
 * flag. Call initialize() before any other method, because the library fields stay null until
 * then. Call setCallbacks() before library events arrive, because the callbacks dereference facade
 * and handler.
 */
package app.ble;

import android.content.Context;

import app.ble.callback.AidMode;
import app.ble.callback.BleLibraryCallback;
import app.ble.callback.LibSource;
import app.ble.callback.LibState;
import app.ble.core.AdvertiseException;
import app.ble.core.BleLib;
import app.ble.core.BleLibMode;
import app.ble.core.BleLibraryException;
import app.ble.core.BlePowerLevel;
import app.ble.core.ConnectException;
import app.ble.core.ScanException;
import app.types.AddressingModeNative;
import app.types.CommInterface;
import app.types.InterfaceState;
import app.lc.connection.ConnectionManager;
import hce.exchange.service.AidEncodingException;
import hce.exchange.service.HceLibrary;

import java.util.UUID;

// BLE and HCE controller implementation.
public class BleController implements BleLibraryCallback {
    /**
     * Created by initialize() and replaced by a fresh instance on every setMode() call, so callers
     * should not keep their own reference to it.
     */
    private BleLib bleLibrary;
    private HceLibrary hceLibrary;
    /**
     * Set only by initialize(): true when BLE init returned without a BleLibraryException. Every
     * BLE operation below returns false early while it is false.
     */
    private boolean bleReady = false;
    private boolean hceReady = false;
    private Context context;
    private BleFacade facade;
    private CommandProcessor handler;

    /**
     * Creates hardware transport handler.
     */
    public BleController(Context ctx) {
        this.context = ctx;
    }

    /**
     * Converts transport library addressing mode to internal mode.
     */
    private AidMode toBleMode(AddressingModeNative mode) {
        // Any mode other than ProjectIdMode maps to MobileAppIdMode, including an unknown one, so
        // this never fails for an unexpected value.
        switch (mode) {
            case ProjectIdMode:
                return AidMode.ProjectIdMode;
            case MobileAppIdMode:
                return AidMode.MobileAppIdMode;
            default:
                return AidMode.MobileAppIdMode;
        }
    }

    /**
     * Converts internal mode to transport library addressing mode.
     */
    private AddressingModeNative toModeType(AidMode mode) {
        // This is not the exact inverse of toBleMode: an unexpected AidMode maps to Unknown here,
        // whereas Unknown maps to MobileAppIdMode in the other direction.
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
     * Converts transport library source to internal interface source.
     */
    private CommInterface toTransport(LibSource source) {
        switch (source) {
            case LibSourceBle:
                return CommInterface.BLE;
            case LibSourceHce:
                return CommInterface.HCE;
            default:
                return CommInterface.UNKNOWN;
        }
    }

    /**
     * Converts transport library state to internal interface state.
     */
    private InterfaceState toInterfaceState(LibState state) {
        // Maps one to one by name; anything unmatched falls back to InterfaceStateUnknown instead
        // of throwing.
        switch (state) {
            case LibStateUnknown:
                return InterfaceState.InterfaceStateUnknown;
            case LibStateInitDone:
                return InterfaceState.InterfaceStateInitDone;
            case LibStateDisabled:
                return InterfaceState.InterfaceStateDisabled;
            case LibStateEnabled:
                return InterfaceState.InterfaceStateEnabled;
            case LibStateConnected:
                return InterfaceState.InterfaceStateConnected;
            case LibStateDisconnected:
                return InterfaceState.InterfaceStateDisconnected;
            case LibStateErrorNotSupported:
                return InterfaceState.InterfaceStateErrorNotSupported;
            case LibStateErrorNotActivated:
                return InterfaceState.InterfaceStateErrorNotActivated;
            case LibStateErrorGeneral:
                return InterfaceState.InterfaceStateErrorGeneral;
            default:
                return InterfaceState.InterfaceStateUnknown;
        }
    }

    // Notifies connection stop for the application id.
    @Override
    public void onStop(LibSource source, long appId, AidMode addressingMode) {
        // Start and stop go to the facade, which passes them on to its DbEventListener. Data,
        // activity checks and finish events go to the handler instead.
        CommInterface converted = this.toTransport(source);
        app.types.AddressingModeNative converted1 = this.toModeType(addressingMode);
        this.facade.onStop(appId, converted1, converted);
    }

    // Handles incoming data with appId and addressing mode into specific location.
    @Override
    public void onData(LibSource source, long appId, AidMode addressingMode, byte[] data, UUID location) {
        // The UUID is passed on unchanged; note that the handler takes location before the data
        // bytes, the reverse of this callback's order.
        CommInterface converted = this.toTransport(source);
        AddressingModeNative converted2 = this.toModeType(addressingMode);
        this.handler.onData(appId, converted2, converted, location, data);
    }

    // Checks if specific appId is active for given location.
    @Override
    public boolean isActive(LibSource source, long appId, AidMode addressingMode, UUID location) {
        CommInterface converted = this.toTransport(source);
        AddressingModeNative converted3 = this.toModeType(addressingMode);
        return this.handler.isActive(appId, converted3, converted, location);
    }

    // Finishes processing for appId and location.
    @Override
    public void onFinish(LibSource source, long appId, AidMode addressingMode, byte[] data, UUID location) {
        CommInterface converted = this.toTransport(source);
        AddressingModeNative converted4 = this.toModeType(addressingMode);
        this.handler.onFinish(appId, converted4, converted, location, data);
    }

    // Notifies connection start for the application id.
    @Override
    public void onStart(LibSource source, long appId, AidMode addressingMode) {
        CommInterface converted = this.toTransport(source);
        AddressingModeNative converted5 = this.toModeType(addressingMode);
        this.facade.onStart(appId, converted5, converted);
    }

    // Handles disconnect event for location only.
    @Override
    public void onDisconnect(LibSource source, UUID location) {
        // Disconnect carries no application id or mode, so only the source needs converting.
        CommInterface converted = this.toTransport(source);
        this.handler.onDisconnect(converted, location);
    }

    // Notifies status change for the interface source.
    @Override
    public void onStatusChanged(LibSource source, LibState state) {
        // The facade forwards this to its listener only when one was given to it.
        CommInterface converted = this.toTransport(source);
        InterfaceState converted6 = this.toInterfaceState(state);
        this.facade.notifyStatus(converted, converted6);
    }

    /**
     * Returns current transport library mode as a string.
     */
    public String getModeName() {
        // Returns the same strings that setMode() accepts, so its result can be passed straight
        // back. Slave reads as "peripheral" and master as "central".
        BleLibMode mode = bleLibrary.getMode();
        switch (mode) {
            case BleLibModeSlave:
                return "peripheral";
            case BleLibModeMaster:
                return "central";
            default:
                return "Unknown";
        }
    }

    /**
     * Stores facade and handler for callbacks.
     */
    public void setCallbacks(BleFacade remote, CommandProcessor callback, ConnectionManager sdk) {
        // The ConnectionManager argument is accepted but not stored.
        this.facade = remote;
        this.handler = callback;
    }

    /**
     * Sends data on the BLE or HCE interface; the handler finishes it
     * when the interface does not take it.
     */
    public void sendData(CommInterface iface, long appId, AddressingModeNative addressingMode, UUID location, byte[] data) {
        // The handler is told the send finished when there is nothing further to wait for. For
        // BLE, complete stays true if setServiceData throws, and becomes !bleReady when it
        // succeeds. For HCE the APDU is forwarded regardless and complete is !hceReady. An
        // unlisted interface leaves complete true.
        AidMode mode = this.toBleMode(addressingMode);
        boolean complete = true;
        switch (iface) {
            case BLE: {
                boolean bleNotReady = !this.bleReady;
                try {
                    this.bleLibrary.setServiceData(appId, mode, data, 0);
                    complete = bleNotReady;
                } catch (BleLibraryException ex) {
                }
                break;
            }
            case HCE:
                complete = !this.hceReady;
                this.hceLibrary.forwardApdu(appId, mode, data);
                break;
        }
        // The handler receives the original AddressingModeNative rather than the converted
        // AidMode, so an Unknown mode is reported back unchanged.
        if (complete) {
            this.handler.onFinish(appId, addressingMode, iface, location, data);
        }
    }

    /**
     * Updates RSSI threshold.
     */
    public boolean setTimeout(int rssi) {
        // Passes the value to the BLE library's RSSI setter. Any exception, including a null
        // library before initialize(), yields false instead of propagating.
        boolean result = false;
        try {
            this.bleLibrary.setRssi(rssi);
            result = true;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Checks whether service can be transmitted by interface.
     */
    public boolean canTransmit(long appId, AddressingModeNative addressingMode, CommInterface iface) {
        // Same pattern as readData, receive and write. A not-ready interface gives false, and
        // otherwise the library's answer is returned. For BLE, one named exception type counts as
        // success (true) and any other BleLibraryException as failure. For HCE an
        // AidEncodingException gives false.
        AidMode mode = this.toBleMode(addressingMode);
        switch (iface) {
            case BLE:
                if (!this.bleReady) {
                    return false;
                }
                try {
                    return this.bleLibrary.addService(appId, mode);
                } catch (AdvertiseException ex) {
                    return true;
                } catch (BleLibraryException ex) {
                    return false;
                }
            case HCE:
                if (!this.hceReady) {
                    return false;
                }
                try {
                    return this.hceLibrary.addService(appId, mode);
                } catch (AidEncodingException ignored) {
                    return false;
                }
        }
        // Reached for any interface other than BLE or HCE, such as UNKNOWN.
        return false;
    }

    /**
     * Returns true when the requested interface is ready.
     */
    public boolean isReady(CommInterface iface) {
        switch (iface) {
            case BLE:
                // Requires both the flag from initialize() and the library's own live readiness. A
                // library that initialised but later reports not ready gives false.
                return this.bleReady && this.bleLibrary.isReady();
            case HCE:
                return this.hceReady && this.hceLibrary.isReady();
        }
        return false;
    }

    /**
     * Restarts the BLE library in peripheral or central mode.
     */
    public boolean setMode(String mode) {
        // Rejects anything but the exact lowercase strings, so "Peripheral" returns false without
        // touching the library. A null mode throws NullPointerException here.
        if (!mode.equals("peripheral") && !mode.equals("central")) {
            return false;
        }
        try {
            // The old library is released before the new one is built and given this controller as
            // listener. bleReady is not changed here.
            this.bleLibrary.release();
            this.bleLibrary = new BleLib(this.context);
            this.bleLibrary.setListener(this);
            if (mode.equals("peripheral")) {
                this.bleLibrary.init(BleLibMode.BleLibModeSlave);
            } else if (mode.equals("central")) {
                this.bleLibrary.init(BleLibMode.BleLibModeMaster);
            } else {
                return false;
            }
            return true;
        } catch (BleLibraryException ex) {
            return false;
        }
    }

    /**
     * Sets the BLE power level from its name.
     */
    public boolean setPowerLevel(String level) {
        boolean result = false;
        if (level != null) {
            // "high" is both the default target and an explicit match, so only the three other
            // names change it. Matching ignores case: "MEDIUM" selects the medium level.
            BlePowerLevel target = BlePowerLevel.BleLibPowerLevelHigh;
            boolean supported = true;
            if (level.equalsIgnoreCase("high")) {
                supported = true;
            } else if (level.equalsIgnoreCase("medium")) {
                target = BlePowerLevel.BleLibPowerLevelMedium;
            } else if (level.equalsIgnoreCase("low")) {
                target = BlePowerLevel.BleLibPowerLevelLow;
            } else if (level.equalsIgnoreCase("ultralow")) {
                target = BlePowerLevel.BleLibPowerLevelUltraLow;
            } else {
                // Unrecognised names skip the library call entirely and return false, as does a
                // null level.
                supported = false;
            }
            if (supported) {
                result = this.bleLibrary.setPowerLevel(target);
            }
        }
        return result;
    }

    /**
     * Returns current maximum payload size.
     */
    public int getMaxPayload() {
        return this.bleLibrary.getRssi();
    }

    // Returns true when read is supported.
    public boolean readData(long appId, AddressingModeNative addressingMode, CommInterface iface) {
        // Follows canTransmit's pattern, but a ScanException from BLE counts as true, and HCE uses
        // enableService.
        AidMode mode = this.toBleMode(addressingMode);
        switch (iface) {
            case BLE:
                if (!this.bleReady) {
                    return false;
                }
                try {
                    return this.bleLibrary.isServiceOpen(appId, mode);
                } catch (ScanException ex) {
                    return true;
                } catch (BleLibraryException ex) {
                    return false;
                }
            case HCE:
                if (!this.hceReady) {
                    return false;
                }
                try {
                    return this.hceLibrary.enableService(appId, mode);
                } catch (AidEncodingException ignored) {
                    return false;
                }
        }
        return false;
    }

    // Receives a service from BLE or HCE transport.
    public boolean receive(long appId, AddressingModeNative addressingMode, CommInterface iface) {
        // Like readData, except that BLE uses hasService with ConnectException as the success
        // case, and HCE uses disableService.
        AidMode mode = this.toBleMode(addressingMode);
        switch (iface) {
            case BLE:
                if (!this.bleReady) {
                    return false;
                }
                try {
                    return this.bleLibrary.hasService(appId, mode);
                } catch (ConnectException ex) {
                    return true;
                } catch (BleLibraryException ex) {
                    return false;
                }
            case HCE:
                if (!this.hceReady) {
                    return false;
                }
                try {
                    return this.hceLibrary.disableService(appId, mode);
                } catch (AidEncodingException ignored) {
                    return false;
                }
        }
        return false;
    }

    // Removes service requested from BLE or HCE transport.
    public boolean write(long appId, AddressingModeNative addressingMode, CommInterface iface) {
        // For BLE either ScanException or ConnectException counts as success, while HCE uses its
        // own removeService.
        AidMode mode = this.toBleMode(addressingMode);
        switch (iface) {
            case BLE:
                if (!this.bleReady) {
                    return false;
                }
                try {
                return this.bleLibrary.removeService(appId, mode);
            } catch (ScanException | ConnectException ex) {
                return true;
            } catch (BleLibraryException ignored) {
                return false;
            }
            case HCE:
                if (!this.hceReady) {
                    return false;
                }
                try {
                return this.hceLibrary.removeService(appId, mode);
            } catch (AidEncodingException ignored) {
                return false;
            }
        }
        return false;
}

    // Initializes transport libraries for BLE and HCE.
    public void initialize() {
        // The two libraries start independently, so a BLE failure still lets HCE initialise. Each
        // ready flag reflects only its own library.
        try {
            this.bleLibrary = new BleLib(this.context);
            this.bleLibrary.setListener(this);
            this.bleLibrary.init(BleLibMode.BleLibModeSlave);
            this.bleReady = true;
        } catch (BleLibraryException ignored) {
            this.bleReady = false;
        }
        try {
            // If the HceLibrary constructor or setListener throws an AidEncodingException,
            // hceLibrary may stay null, and the deactivate step below is then skipped.
            this.hceLibrary = new HceLibrary(this.context);
            this.hceLibrary.setListener(this);
            this.hceLibrary.initialize();
            this.hceReady = true;
        } catch (AidEncodingException ignored) {
            this.hceReady = false;
        }
        // Runs only when init failed, so a started HCE library stays active.
        if (this.hceLibrary != null && !this.hceReady) {
            this.hceLibrary.deactivate();
        }
    }

    // Releases transport libraries used for BLE and HCE.
    public void release() {
        // Each library is stopped in its own try block, so an exception from BLE stop does not
        // prevent HCE deactivation. The null checks let this run even if initialize() never did.
        try {
            if (null != this.bleLibrary) {
                this.bleLibrary.stop();
            }
        } catch (Exception ignored) {
        }
        try {
            if (null != this.hceLibrary) {
                this.hceLibrary.deactivate();
            }
        } catch (Exception ignored) {
        }
    }
}
