/*
 * Tracks, for BLE and HCE, whether each channel is supported, active and in app-id mode, and keeps
 * per-channel maps from a card's display id to its file id for cards registered through dataStore
 * in ProjectIdMode. syncRecord adds or drops mappings and calls applyIdMode or removeIdMode;
 * updateRecord applies it to one card, while setRunning and enableIdMode resync every deployed
 * card, registering them while running and unregistering them when stopped. tableLock guards the
 * maps and mode flags, dbLock serialises calls into dataStore, and a busy flag gives batch syncs a
 * short bounded wait.
 */
package app.transport.channel;

import app.common.error.CoreInterface;
import app.common.error.ErrorException;
import app.config.AddressingMode;
import app.config.ConnectionType;
import app.config.HwStatus;
import app.plugin.message.RfInterfaces;
import app.plugin.request.DeployState;
import app.plugin.request.SdkFile;

import java.util.HashMap;
import java.util.List;

public class ChannelStateManager {

    /**
     * All flags start false, so nothing counts as supported, active or in app mode until
     * applyStatus, updateState or enableIdMode change them.
     */
    public ChannelStateManager(CoreInterface coreInterface) {
        this.dataStore = coreInterface;
        this.bleActive = false;
        this.hceActive = false;
        this.bleSupported = false;
        this.hceSupported = false;
        this.bleAppMode = false;
        this.hceAppMode = false;
        this.running = false;
        this.hceTimes = new HashMap<>(10);
        this.bleTimes = new HashMap<>(10);
        this.tableLock = new Object();
        this.dbLock = new Object();
        this.busy = false;
    }

    /**
     * Connection types other than BLE and HCE report false.
     */
    public boolean isActive(ConnectionType connectionType) throws ChannelException {
        switch (connectionType) {
            case BLE:
                return bleActive;
            case HCE:
                return hceActive;
            default:
                return false;
        }
    }

    public boolean isSupported(ConnectionType connectionType) throws ChannelException {
        switch (connectionType) {
            case BLE:
                return bleSupported;
            case HCE:
                return hceSupported;
            default:
                return false;
        }
    }

    /**
     * Clears app-mode flags and both maps under tableLock without calling removeIdMode for the
     * dropped file ids; running and the hardware flags are kept.
     */
    public void reset() {
        synchronized (tableLock) {
            bleAppMode = false;
            hceAppMode = false;
            bleTimes.clear();
            hceTimes.clear();
        }
    }

    /**
     * A repeated value is a no-op. Turning on registers deployed cards via syncAllRecords; turning
     * off goes through syncIfRunning, which with running now false unregisters them via
     * clearAllRecords.
     */
    public void setRunning(boolean running) {
        synchronized (tableLock) {
            if (running == this.running) {
                return;
            }
            this.running = running;
            if (this.running) {
                syncAllRecords();
            } else {
                syncIfRunning();
            }
        }
    }
    public boolean isRunning() { return this.running; }

    public void enableIdMode(long fileId, AddressingMode mode, ConnectionType connectionType)
            throws ChannelException {
        // Runs first, so a ChannelException here leaves the app-mode flags unchanged.
        applyIdMode(fileId, mode, connectionType);
        // Only MobileAppIdMode sets a flag; afterwards every deployed card is resynced, or all are
        // unregistered when not running.
        if (mode == AddressingMode.MobileAppIdMode) {
            if (connectionType == ConnectionType.BLE) {
                bleAppMode = true;
            } else if (connectionType == ConnectionType.HCE) {
                hceAppMode = true;
            }
        }
        if (this.running) {
            syncAllRecords();
        } else {
            syncIfRunning();
        }
    }

    /**
     * Sets only the supported flags; active flags are left to updateState.
     */
    public void applyStatus(RfInterfaces status) {
        bleSupported = status.getBle();
        hceSupported = status.getHce();
    }

    private void syncIfRunning() {
        if (running) {
            return;
        }
        clearAllRecords();
    }

    /**
     * ACTIVATED sets both flags, DEACTIVATED and NOT_HW_ENABLED clear only active, NOT_SUPPORTED
     * and UNKNOWN clear both; types other than BLE and HCE are ignored.
     */
    public void updateState(ConnectionType connectionType, HwStatus hwStatus) {
        if (connectionType == ConnectionType.BLE) {
            switch (hwStatus) {
                case ACTIVATED:
                    bleActive = true;
                    bleSupported = true;
                    break;
                case DEACTIVATED:
                case NOT_HW_ENABLED:
                    bleActive = false;
                    break;
                case NOT_SUPPORTED:
                    bleSupported = false;
                    bleActive = false;
                    break;
                case UNKNOWN:
                    bleActive = false;
                    bleSupported = false;
                    break;
            }
        } else if (connectionType == ConnectionType.HCE) {
            switch (hwStatus) {
                case ACTIVATED:
                    hceActive = true;
                    hceSupported = true;
                    break;
                case DEACTIVATED:
                case NOT_HW_ENABLED:
                    hceActive = false;
                    break;
                case NOT_SUPPORTED:
                    hceSupported = false;
                    hceActive = false;
                    break;
                case UNKNOWN:
                    hceActive = false;
                    hceSupported = false;
                    break;
            }
        }
    }

    /**
     * Applies one card to both channel maps with the current app-mode flags, inside the busy gate.
     */
    public void updateRecord(SdkFile record) {
        acquireBusy();
        synchronized (tableLock) {
            syncRecord(record, ConnectionType.BLE, bleAppMode);
            syncRecord(record, ConnectionType.HCE, hceAppMode);
        }
        releaseBusy();
    }

    /**
     * A record is kept only when it is active and the channel is in app mode; otherwise
     * its display id is dropped from the table.
     */
    private void syncRecord(SdkFile sdkFile, ConnectionType connectionType, boolean appMode) {
        synchronized (tableLock) {
            boolean appModeEnabled = sdkFile.isActive() && appMode;
            HashMap<String, Long> table;
            if (connectionType == ConnectionType.BLE) {
                table = bleTimes;
            } else if (connectionType == ConnectionType.HCE) {
                table = hceTimes;
            }  else {
                return;
            }
            if (table == null) {
                return;
            }
            // Removal path: the display id is dropped, and removeIdMode runs only when no other
            // display id still maps to the same file id. For example with bleTimes {A=5, B=5}, an
            // inactive A removes A but keeps file 5 registered for B. Errors are swallowed after
            // the entry is gone.
            if (!appModeEnabled) {
                if (table.containsKey(sdkFile.getDisplayId())) {
                    try {
                        String oldKey = sdkFile.getDisplayId();
                        if (oldKey == null) {
                            return;
                        }
                        long fileId = table.get(oldKey);
                        table.remove(sdkFile.getDisplayId());
                        if (table.containsValue(fileId)) {
                            return;
                        }
                        removeIdMode(fileId, AddressingMode.ProjectIdMode, connectionType);
                    } catch (Exception ex) {

                    }
                }
            } else {
                // Add path: if another display id already maps to this file id, only the new
                // mapping is added and applyIdMode is not repeated. Otherwise a free display id is
                // put before applyIdMode and removed again if it throws; a display id already
                // mapped to a different file id is left as is.
                if (table.containsValue(sdkFile.getFileId())) {
                    table.put(sdkFile.getDisplayId(), sdkFile.getFileId());
                } else {
                    if (table.get(sdkFile.getDisplayId()) == null) {
                        try {
                            table.put(sdkFile.getDisplayId(), sdkFile.getFileId());
                            applyIdMode(sdkFile.getFileId(), AddressingMode.ProjectIdMode, connectionType);
                        } catch (ChannelException ex) {
                            table.remove(sdkFile.getDisplayId());
                        }
                    }
                }
            }
        }
    }

    /**
     * Works only while running; each deployed card is synced with its channel's app-mode flag, and
     * a failure while listing or syncing ends the loop silently.
     */
    private void syncAllRecords() {
        acquireBusy();
        synchronized (tableLock) {
            if (!running) {
                return;
            }
            try {
                List<SdkFile> fileList = dataStore.listCards();
                for (SdkFile sdkFile : fileList) {
                    if (sdkFile.getDeployedState() == DeployState.deployed) {
                        syncRecord(sdkFile, ConnectionType.BLE, bleAppMode);
                        syncRecord(sdkFile, ConnectionType.HCE, hceAppMode);
                    }
                }
            } catch (Exception ex) {

            }
        }
        releaseBusy();
    }

    /**
     * Counterpart for the stopped state: passing false as app mode makes syncRecord drop every
     * deployed card's mapping. Only ErrorException is caught here.
     */
    private void clearAllRecords() {
        acquireBusy();
        synchronized (tableLock) {
            if (running) {
                return;
            }
            try {
                List<SdkFile> fileList = dataStore.listCards();
                for (SdkFile sdkFile : fileList) {
                    if (sdkFile.getDeployedState() == DeployState.deployed) {
                        syncRecord(sdkFile, ConnectionType.BLE, false);
                        syncRecord(sdkFile, ConnectionType.HCE, false);
                    }
                }
            } catch (ErrorException ex) {
                // empty
            }

        }
        releaseBusy();
    }

    /**
     * Waits up to 10 sleeps of 10 ms, about 100 ms, for busy to clear; if it is still set the
     * method returns without claiming it and the caller goes ahead anyway.
     */
    private void acquireBusy() {
        synchronized (tableLock) {
            int count = 0;
            while (busy && count < 10) {
                try {
                    Thread.sleep(10);
                    count++;
                } catch (InterruptedException ex) {
                    //ignore
                }
            }
            if (busy) {
                return;
            }
            busy = true;
        }
    }

    private void releaseBusy() {
        synchronized (tableLock) {
            busy = false;
        }
    }

    /**
     * Calls dataStore.waitForEvent under dbLock so only one such call runs at a time, turning
     * ErrorException into ChannelException with the same status.
     */
    private boolean applyIdMode(long fileId, AddressingMode addressingMode, ConnectionType connectionType)
            throws ChannelException {
        boolean result;
        synchronized (dbLock) {
            try {
                result = dataStore.waitForEvent(fileId, addressingMode, connectionType);
            } catch (ErrorException ex) {
                throw new ChannelException(ex.getStatus());
            }
        }
        return result;
    }

    /**
     * Same pattern with dataStore.waitForResponse, used when the last display id for a file id is
     * dropped.
     */
    private boolean removeIdMode(long fileId, AddressingMode addressingMode, ConnectionType connectionType)
            throws ChannelException {
        boolean result;
        synchronized (dbLock) {
            try {
                result = dataStore.waitForResponse(fileId, addressingMode, connectionType);
            } catch (ErrorException ex) {
                throw new ChannelException(ex.getStatus());
            }
        }
        return result;
    }

    private boolean bleActive;
    private boolean hceActive;
    private boolean bleSupported;
    private boolean hceSupported;
    private boolean bleAppMode;
    private boolean hceAppMode;
    private boolean running;
    /**
     * Display id to file id for cards registered on HCE; several display ids may share one file
     * id.
     */
    private HashMap<String, Long> hceTimes;
    /**
     * Display id to file id for cards registered on BLE; several display ids may share one file
     * id.
     */
    private HashMap<String, Long> bleTimes;
    private CoreInterface dataStore;
    /**
     * Set by acquireBusy and cleared by releaseBusy, both under tableLock.
     */
    private boolean busy;
    /**
     * Guards the maps, app-mode flags and busy flag.
     */
    private final Object tableLock;
    /**
     * Serialises the applyIdMode and removeIdMode calls into dataStore.
     */
    private final Object dbLock;

}
