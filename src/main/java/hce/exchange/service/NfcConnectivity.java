/*
 * Manages host card emulation for a set of AID services. It registers and unregisters each
 * service's select command with the platform CardEmulation under the OTHER category, tracks
 * whether the NFC adapter is on and whether a reader is linked, and reports progress through a
 * SessionEventListener. Public calls such as addAid, enableAid, disableAid and removeAid change a
 * service's ServiceState under lock. While a reader is connected, and for enables while the
 * adapter is off, the change is only recorded as pending and applied later. Adapter broadcasts,
 * reader connect and deactivate events, and the enable and disable calls all lead into
 * recheckStatesAndServices, which flushes pending services and advances hceState. Callers
 * construct the object, call bindHceServices to start and bind the host service and run the first
 * state check, and finally call close to drop every AID and release the binding and receiver.
 */
package hce.exchange.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import app.ble.callback.AidMode;
import app.ble.core.BleUtils;
import hce.exchange.emulation.host.apdu.HceHostService;
import hce.exchange.emulation.host.apdu.OtherHceService;

/**
 * Implements ChannelListener: onServiceConnected hands this object to the bound service through
 * bindChannel, and the onReaderConnected, onDataReceived and onDeactivated overrides feed the
 * state machine.
 */
public final class NfcConnectivity implements ChannelListener {
    /**
     * Fixed two-byte reply sent through forwardToService when incoming data matches no service, or
     * matches one not in ServiceStateEnabled.
     */
    private static final byte[] errorResponse = {0x6F, 0};
    /**
     * Static, so this flag and the remote interface below are shared by every instance in the
     * process; forwardToService only uses hceService while this is true.
     */
    private static boolean serviceBound = false;
    /**
     * Gates every log call in the class.
     */
    private static boolean debugLogging = false;
    private static HceExchangeService hceService;
    /**
     * Guards the services list and each AidService's state; public methods and the pending-service
     * passes hold it while they read or change service states. Java monitors are reentrant, so
     * nested takes by the same thread do not block.
     */
    private final Object lock;
    /**
     * Captures the outer instance for the anonymous ServiceConnection, where this would refer to
     * the connection object itself.
     */
    private final NfcConnectivity self = this;
    /**
     * UUID parsed in the last accepted onDataReceived call; forwardToService passes it along with
     * each response, and it is null until the first accepted request.
     */
    private UUID lastUuid;
    /**
     * Holds nfcAdapter.isEnabled() as of the last refreshNfcAdapterState call, not a live query.
     */
    private boolean hceEnabled;
    private SessionEventListener callback;
    private CardEmulation cardEmulation;
    private ComponentName hostService;
    private ComponentName otherService;
    private NfcAdapter nfcAdapter;
    /**
     * True from onReaderConnected until onDeactivated or an adapter change; while true, enableAid
     * and disableAid postpone their work as busy states.
     */
    private boolean readerConnected;
    /**
     * Cached adapter state; the broadcast receiver compares against it so only real on/off changes
     * reach onNfcAdapterStateChanged.
     */
    private NfcAdapterState adapterState;
    /**
     * Every added service, identified by the pair of service id and AidMode; every loop over it
     * runs while holding lock.
     */
    private List<AidService> services;
    /**
     * Assigned only in the constructor from checkHceSupport.
     */
    private boolean hceSupported;
    private PackageManager packageManager;
    private Context context;
    /**
     * Current step of the state machine advanced by recheckStatesAndServices and the pending
     * enable passes; NotActive never outlives a recheck call, because its tail turns it into Idle
     * or Init.
     */
    private HceState hceState;
    /**
     * Set by checkNfcAdapterState and by the adapter turning on; while hceState is Init,
     * recheckStatesAndServices runs its support and adapter checks only when this is true.
     */
    private boolean stateCheckPending;
    /**
     * Registered in the constructor and unregistered by unbindServices.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the action is not ADAPTER_STATE_CHANGED, do nothing.
            if (!NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            // determine the current adapter state
            NfcAdapterState currentState;
            if (nfcAdapter.isEnabled()) {
                currentState = NfcAdapterState.NfcAdapterStateOn;
            } else {
                currentState = NfcAdapterState.NfcAdapterStateOff;
            }

            // Only the on/off result of isEnabled() is kept, so repeated broadcasts that leave it
            // unchanged are dropped here, and onNfcAdapterStateChanged runs once per real
            // transition.
            if (adapterState != currentState) {
                adapterState = currentState;
                onNfcAdapterStateChanged();
            }
        }
    };
    /**
     * Binding callbacks for the host service started in bindHceServices.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (debugLogging) {
                log("on Service Connected");
            }
            // Converts the raw binder into the remote interface, then registers this instance as
            // its channel listener; a RemoteException from bindChannel is swallowed and
            // serviceBound stays true.
            hceService = HceExchangeService.Stub.asInterface(service);
            serviceBound = true;

            try {
                hceService.bindChannel(self);
            } catch (RemoteException e) {
                if (debugLogging) {
                    log("Remote Exception");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (debugLogging) {
                log("on Service Disconnected");
            }
            // Clearing both static fields makes forwardToService skip the remote send until the
            // service connects again.
            hceService = null;
            serviceBound = false;
        }


    };

    /**
     * Throws ExchangeException when context or callback is null, or when the device has no NFC
     * adapter or no card emulation instance. Any exception inside the try block, including those
     * ExchangeExceptions, is caught and rethrown wrapped in a new ExchangeException.
     */
    public NfcConnectivity(Context context, SessionEventListener callback) throws ExchangeException {
        if (debugLogging) {
            log("Create NfcConnectivity");
        }

        if (context == null) {
            throw new ExchangeException("Context not valid");
        }

        if (callback == null) {
            throw new ExchangeException("Callback Object is not valid");
        }

        this.context = context;
        this.callback = callback;

        try {
            packageManager = context.getPackageManager();
            nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
            if (nfcAdapter != null) {
                cardEmulation = CardEmulation.getInstance(nfcAdapter);
                if (cardEmulation == null) {
                    throw new ExchangeException("No Card emulation support found");
                }
            } else {
                throw new ExchangeException("No NFC support found");
            }

            // Both component names must exist before checkHceSupport runs below, since its
            // configuration probe looks up these services and registers AIDs against otherService.
            otherService = new ComponentName(this.context, OtherHceService.class);
            hostService = new ComponentName(this.context, HceHostService.class);
        } catch (Exception e) {
            throw new ExchangeException(e);
        }

        // Registered before binding, so adapter changes are tracked from construction on.
        this.context.registerReceiver(adapterStateReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        hceState = HceState.HceStateInit;
        // Needs nfcAdapter, packageManager, cardEmulation, context and both component names set
        // above; the result stays fixed for the object's lifetime.
        hceSupported = checkHceSupport();
        // The synchronized wrapper covers single add and remove calls, but iteration over it still
        // needs external locking, which is why loops take lock.
        services = Collections.synchronizedList(new ArrayList<AidService>());
        hceEnabled = false;
        stateCheckPending = false;
        lock = new Object();
    }

    private synchronized boolean isHceEnabled() {
        return hceEnabled;
    }

    /**
     * Runs when the adapter turns off: each enabled service found is marked HCE-not-ready and
     * reported through onSessionExpired. Such services are picked up again by
     * enablePendingHceNotReadyServices once the adapter is on and the state machine runs. Each of
     * at most services.size() passes scans the whole list, takes the last service whose
     * isEnabled() is true, then fetches it again by id and mode.
     */
    private void setPendingHceNotReady() {
        synchronized (lock) {
            long tmpId = 0;
            AidMode tmpMode = AidMode.MobileAppIdMode;

            boolean pendingService = false;
            final int maxloop = services.size();
            for (int i = 0; i < maxloop; i++) {
                // find next enabled service if any
                pendingService = false;
                for (AidService tmp : services) {
                    if (tmp.isEnabled()) {
                        tmpId = tmp.getServiceId();
                        tmpMode = tmp.getMode();
                        pendingService = true;
                    }
                }
                if (pendingService) {
                    AidService tmpService = findService(tmpId, tmpMode);
                    if (tmpService != null) {
                        tmpService.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                        if (callback != null) {
                            callback.onSessionExpired(tmpService.getServiceId(), tmpService.getMode());
                        }
                    }
                }
            }
        }
    }

    /**
     * Central state machine step, synchronized on this. The first switch handles only Init with
     * stateCheckPending set: no support leads to ErrorNotSupported, adapter on leads to InitDone,
     * and adapter off stays in Init. The second switch reads the updated hceState, so a move to
     * InitDone is processed in the same call. Example: Init, pending, supported and enabled
     * becomes InitDone, then the InitDone case registers pending services and moves to Active if
     * any service is enabled.
     */
    private synchronized void recheckStatesAndServices() {
        switch (hceState) {
            case HceStateInit:
                if (stateCheckPending) {
                    if (!isHceSupported()) {
                        // no support, no need to wait for the adapter interface
                        hceState = HceState.HceStateErrorNotSupported;
                        if (callback != null) {
                            callback.onTransformReady(hceState);
                        }
                    } else if (isHceEnabled()) {
                        // we have support, we also have an enabled NFC interface
                        hceState = HceState.HceStateInitDone;
                        if (callback != null) {
                            callback.onTransformReady(hceState);
                        }
                    } else {
                        // no NFC interface at all
                        stateCheckPending = false;
                        hceState = HceState.HceStateInit;
                        if (callback != null) {
                            callback.onCardDetected(adapterState);
                        }
                    }
                }
                break;
        }
        if (debugLogging) {
            log("recheckStatesAndServices: state: " + hceState);
        }
        switch (hceState) {
            case HceStateInit:
                // waiting for adapter interface..call listener with result
                break;
            case HceStateInitDone:
                if (debugLogging) {
                    log("------------------------");
                    log("HCE Lib Init");
                    log(" -> HCE HW enabled:" + hceEnabled);
                    log(" -> HCE supported:" + hceSupported);
                    log(" -> HCE connected:" + readerConnected);
                    log("------------------------");
                }

                // InitDone persists across calls while no service is enabled, so these checks run
                // again on each later call.
                if (!hceSupported) {
                    hceState = HceState.HceStateErrorNotSupported;
                    if (this.callback != null) {
                        this.callback.onTransformReady(hceState);
                    }
                } else if (!hceEnabled) {
                    // no NFC interface at all
                    stateCheckPending = false;
                    hceState = HceState.HceStateInit;
                    if (this.callback != null) {
                        this.callback.onCardDetected(adapterState);
                    }
                } else {
                    // we have support and an enabled NFC interface
                    enablePendingHceNotReadyServices();
                    enablePendingServices();
                    disablePendingServices();
                    // The enable passes may already have switched to Active and notified after a
                    // successful registration; this check then avoids a second onTransformReady.
                    if (hasActiveServices() && hceState != HceState.HceStateActive) {
                        hceState = HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onTransformReady(hceState);
                        }
                    }
                }
                break;
            case HceStateIdle:
                // Idle waits for the adapter; with it on, the same three passes run and any
                // enabled service moves the machine to Active.
                if (hceEnabled) {
                    // process pending services and become active if any service is enabled
                    enablePendingHceNotReadyServices();
                    enablePendingServices();
                    disablePendingServices();
                    if (hasActiveServices()) {
                        hceState = HceState.HceStateActive;
                        if (callback != null) {
                            callback.onTransformReady(hceState);
                        }
                    }
                }
                break;
            case HceStateConnected:
                if (debugLogging) {
                    log("in state connected, connected:" + readerConnected);
                }
                // Reader gone: the listener sees Disconnected, the state returns to Active and, if
                // the adapter is on, the work postponed during the session is applied.
                if (!readerConnected) {
                    hceState = HceState.HceStateDisconnected;
                    if (callback != null) {
                        if (debugLogging) {
                            log("in state connected, but no longer connected");
                        }
                        callback.onTransformReady(hceState);
                    }
                    // current state is connected we have to check
                    // any pending enabled services and reenable now
                    hceState = HceState.HceStateActive;
                    if (hceEnabled) {
                        if (debugLogging) {
                            log("checkForPendingHceNotReadyEnabledServices");
                        }
                        enablePendingHceNotReadyServices();
                        if (debugLogging) {
                            log("checkForPendingEnabledServices");
                        }
                        enablePendingServices();
                        if (debugLogging) {
                            log("checkForPendingDisabledServices");
                        }
                        disablePendingServices();
                    }
                }
                // check if we have still active AIDs registered
                // and decide if HCE is disabled or active
                if (debugLogging) {
                    log("in state connected, has active services:" + hasActiveServices());
                }
                // Example: a service disabled during the session becomes Disabled after the flush;
                // with no other enabled service the state passes through NotActive and ends as
                // Idle, or Init if the adapter is off, at the tail of this method.
                if (!hasActiveServices()) {
                    hceState = HceState.HceStateNotActive;
                    if (callback != null) {
                        callback.onTransformReady(hceState);
                    }
                }
                if (debugLogging) {
                    log("in state connected, done");
                }
                break;
            case HceStateActive:
                // Active with a reader becomes Connected, but the check below can override that
                // with NotActive when no service is enabled, so the listener may see both states
                // in one call.
                if (readerConnected) {
                    // a reader has connected while services are active
                    hceState = HceState.HceStateConnected;
                    if (callback != null) {
                        callback.onTransformReady(hceState);
                    }
                }
                if (!hasActiveServices()) {
                    // no we don't have any active services anymore
                    hceState = HceState.HceStateNotActive;
                    if (callback != null) {
                        callback.onTransformReady(hceState);
                    }
                }
                break;

            // Disconnected is reported again, then the state returns to Active if a service is
            // still enabled; otherwise it drops to Idle with a second notification.
            case HceStateDisconnected:
                hceState = HceState.HceStateDisconnected;
                if (callback != null) {
                    callback.onTransformReady(hceState);
                }
                // back to active; fall back to idle if no services are active
                hceState = HceState.HceStateActive;
                if (hasActiveServices()) {
                    break;
                }
                hceState = HceState.HceStateIdle;
                if (callback != null) {
                    callback.onTransformReady(hceState);
                }
                break;

            // NotActive is only transient: it becomes Idle, or Init when the adapter is off.
            case HceStateNotActive:
                // no active AIDs registered
                hceState = HceState.HceStateIdle;
                if (!isHceEnabled()) {
                    // no HCE interface at all
                    hceState = HceState.HceStateInit;
                }
                break;
        }

        // Catches NotActive set by the Connected or Active cases above, so hceState never ends a
        // call as NotActive.
        if (hceState == HceState.HceStateNotActive) {
            hceState = HceState.HceStateIdle;
            if (!isHceEnabled()) {
                // no HCE interface at all
                hceState = HceState.HceStateInit;
            }
        }

        if (debugLogging) {
            log("end of function");
        }
    }

    private void logError(Throwable e) {
        HceUtil.logException("NfcConnectivity", e);
    }

    /**
     * Reads the AIDs currently registered for otherService in CATEGORY_OTHER, appends this
     * service's select command if absent and registers the whole list again, since
     * registerAidsForService replaces the earlier set for that category. Returns false when the
     * select command cannot be built or the platform rejects the list. Example: registered [A] and
     * this service builds B, so [A, B] is registered.
     */
    private boolean registerServiceAid(AidService service) {
        List<String> aids = cardEmulation.getAidsForService(otherService, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        String aid;
        try {
            aid = service.buildSelectCommand();
        } catch (AidException e) {
            return false;
        }
        if (!aids.contains(aid)) {
            aids.add(aid);
        }

        boolean result = cardEmulation.registerAidsForService(otherService, CardEmulation.CATEGORY_OTHER, aids);

        return result;
    }

    private void log(String message) {
        HceUtil.logDebug("NfcConnectivity", message);
    }

    /**
     * Counterpart of registerServiceAid: drops this service's select command from the current list
     * and registers the rest. When nothing remains it removes the category registration instead of
     * registering an empty list. Example: [A, B] minus B registers [A]; [B] minus B calls
     * removeAidsForService.
     */
    private boolean unregisterServiceAid(AidService service) {
        List<String> aids = cardEmulation.getAidsForService(otherService, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        String aid;
        try {
            aid = service.buildSelectCommand();
        } catch (AidException e) {
            return false;
        }
        if (aids.contains(aid)) {
            aids.remove(aid);
        }

        boolean result = false;
        if (debugLogging) {
            log("disable AID on NFC");
        }
        if (aids.isEmpty()) {
            result = cardEmulation.removeAidsForService(otherService, CardEmulation.CATEGORY_OTHER);
        } else {
            result = cardEmulation.registerAidsForService(otherService,
                    CardEmulation.CATEGORY_OTHER, aids);
        }
        if (!result) {
            if (debugLogging) {
                log("error during disable AID on NFC");
            }
        }
        return result;
    }

    /**
     * Linear search under lock for the service matching both id and mode, so one id can appear
     * once per mode; returns null when nothing matches.
     */
    private AidService findService(long serviceIdentifier, AidMode mode) {
        if (debugLogging) {
            log("get Service");
        }
        synchronized (lock) {
            if (debugLogging) {
                log("get Service with lock");
            }
            for (AidService tmp : services) {
                if (tmp.getServiceId() == serviceIdentifier
                        && tmp.getMode() == mode) {
                    return tmp;
                }
            }
            if (debugLogging) {
                log("service no found with lock");
            }
        }
        return null;
    }

    private synchronized void setReaderConnected(boolean connected) {
        readerConnected = connected;
    }

    /**
     * Accepts the setup only when otherService requires BIND_NFC_SERVICE, carries the
     * host_apdu_service meta-data key and an xml resource named apduservice exists, and
     * hostService is declared. It then probes by registering a test AID for service id 0 in
     * ProjectIdMode next to the current list.
     */
    private boolean isHostApduServiceConfigured() {
        if (packageManager == null) {
            return false;
        }
        boolean searchFound = false;
        try {
            // check for other HCE service
            // search for basic service meta data
            ServiceInfo si = packageManager.getServiceInfo(otherService, PackageManager.GET_META_DATA);
            Bundle node = si.metaData;
            boolean hasPermission = si.permission != null && si.permission.equals(Manifest.permission.BIND_NFC_SERVICE);
            if (hasPermission) {
                Set<String> keys = node.keySet();
                for (String key : keys) {
                    if (key.equals("android.nfc.cardemulation.host_apdu_service")) {
                        int resId = context.getResources().getIdentifier("apduservice", "xml", context.getPackageName());
                        if (resId != 0) {
                            searchFound = true;
                        }
                    }
                }
            }
            // also check that the library host service is declared
            packageManager.getServiceInfo(hostService, 0);
            if (!searchFound) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // try to add some test AIDs (if service is not configured properly
        // calls will return with false)
        List<String> aids = cardEmulation.getAidsForService(otherService, CardEmulation.CATEGORY_OTHER);
        if (aids == null) {
            aids = new ArrayList<>();
        }

        AidService service = new AidService(0, AidMode.ProjectIdMode);
        String aid = null;
        try {
            aid = service.buildSelectCommand();
        } catch (AidEncodingException e) {
            if (debugLogging) {
                log(e.getLocalizedMessage());
            }
        }
        aids.add(aid);
        boolean result = cardEmulation.registerAidsForService(otherService, CardEmulation.CATEGORY_OTHER, aids);
        // On success the previous list is restored, removing the category registration when it was
        // empty; the result returned is that of the probe, and the restoring calls are not
        // checked.
        if (result) {
            aids.remove(aid);
            if (aids.size() == 0) {
                // no AID's in list...unregister
                cardEmulation.removeAidsForService(otherService, CardEmulation.CATEGORY_OTHER);
            } else {
                cardEmulation.registerAidsForService(otherService, CardEmulation.CATEGORY_OTHER, aids);
            }
        }
        return result;
    }

    /**
     * Applies disables postponed during a reader session: each pass takes the last service in
     * ServiceStateDisabled_HCE_busy, unregisters its AID and marks it Disabled only on success. A
     * failed unregister leaves it busy, so it is tried again on the next pass and on later
     * rechecks; at most services.size() passes run.
     */
    private void disablePendingServices() {
        synchronized (lock) {
            long tmpId = 0;
            AidMode tmpMode = AidMode.MobileAppIdMode;

            boolean pendingService = false;
            final int maxloop = services.size();
            for (int i = 0; i < maxloop; i++) {
                // find next pending service if any
                synchronized (lock) {
                    pendingService = false;
                    for (AidService tmp : services) {
                        if (tmp.isDisabledBusy()) {
                            tmpId = tmp.getServiceId();
                            tmpMode = tmp.getMode();
                            pendingService = true;
                        }
                    }
                }
                if (pendingService) {
                    AidService tmpService = findService(tmpId, tmpMode);
                    if (tmpService != null) {
                        // ok, service unregister it
                        if (unregisterServiceAid(tmpService)) {
                            tmpService.setState(ServiceState.ServiceStateDisabled);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies enables postponed during a reader session: each pass takes the last
     * ServiceStateEnabled_HCE_busy service and registers its AID. On success it moves the machine
     * to Active if needed, marks the service Enabled and reports onSessionClosed; at most
     * services.size() passes run.
     */
    private void enablePendingServices() {
        synchronized (lock) {
            long tmpId = 0;
            AidMode tmpMode = AidMode.MobileAppIdMode;

            boolean pendingService = false;
            final int maxloop = services.size();
            for (int i = 0; i < maxloop; i++) {
                // find next pending service if any
                pendingService = false;
                for (AidService tmp : services) {
                    if (tmp.isEnabledBusy()) {
                        tmpId = tmp.getServiceId();
                        tmpMode = tmp.getMode();
                        pendingService = true;
                    }
                }
                if (pendingService) {
                    AidService tmpService = findService(tmpId, tmpMode);
                    if (tmpService != null) {
                        if (registerServiceAid(tmpService)) {
                            if (hceState != HceState.HceStateActive) {
                                hceState = HceState.HceStateActive;
                                if (callback != null) {
                                    callback.onTransformReady(hceState);
                                }
                            }
                            tmpService.setState(ServiceState.ServiceStateEnabled);
                            if (callback != null) {
                                callback.onSessionClosed(tmpService.getServiceId(), tmpService.getMode());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same steps as enablePendingServices but for services marked HCE-not-ready while the adapter
     * was off or HCE unsupported; it also leaves the loop as soon as a pass finds no such service.
     */
    private void enablePendingHceNotReadyServices() {
        synchronized (lock) {
            long tmpId = 0;
            AidMode tmpMode = AidMode.MobileAppIdMode;

            boolean pendingService = false;
            final int maxloop = services.size();
            for (int i = 0; i < maxloop; i++) {
                // find next pending service if any
                pendingService = false;
                for (AidService tmp : services) {
                    if (tmp.isNotReady()) {
                        tmpId = tmp.getServiceId();
                        tmpMode = tmp.getMode();
                        pendingService = true;
                    }
                }
                if (pendingService) {
                    AidService tmpService = findService(tmpId, tmpMode);
                    if (tmpService != null) {
                        if (registerServiceAid(tmpService)) {
                            if (hceState != HceState.HceStateActive) {
                                hceState = HceState.HceStateActive;
                                if (callback != null) {
                                    callback.onTransformReady(hceState);
                                }
                            }
                            tmpService.setState(ServiceState.ServiceStateEnabled);
                            if (callback != null) {
                                callback.onSessionClosed(tmpService.getServiceId(), tmpService.getMode());
                            }
                        }
                    }
                } else {
                    // no pending service found... leave the loop
                    break;
                }
            }
        }
    }

    /**
     * Decides support in order: an emulator counts as supported, a missing adapter or missing
     * FEATURE_NFC_HOST_CARD_EMULATION means no support, and otherwise the manifest and
     * registration probe in isHostApduServiceConfigured decides. Any exception during these checks
     * yields false.
     */
    private boolean checkHceSupport() {
        try {
            if (BleUtils.isEmulator()) {
                // assume an emulator support the HCE library
                return true;
            }
            if (nfcAdapter == null) {
                // device has no NFC device
                return false;
            }
            // check if device supports HCE-feature
            boolean hasHce = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
            if (debugLogging) {
                log("HCE Support: Package Manager reports " + hasHce);
            }
            if (!hasHce) {
                return false;
            }

            boolean result = isHostApduServiceConfigured();
            if (debugLogging) {
                log("HCE Support: Check config reports " + result);
            }
            if (!result) {
                return false;
            }
            if (debugLogging) {
                log("HCE Support: HCE supported ");
            }
            return true;
        } catch (Exception e) {
            if (debugLogging) {
                log(e.getLocalizedMessage());
            }
            return false;
        }
    }

    /**
     * Resets adapterState to Off before querying, so a missing adapter leaves it Off; returns the
     * isEnabled() result, which callers store in hceEnabled.
     */
    private synchronized boolean refreshNfcAdapterState() {
        // set default state to Off -> nfc interface disabled
        adapterState = NfcAdapterState.NfcAdapterStateOff;

        if (nfcAdapter == null) {
            if (debugLogging) {
                log("No NFC Adapter found");
            }
            return false;
        }
        boolean isEnabled = nfcAdapter.isEnabled();
        if (isEnabled) {
            adapterState = NfcAdapterState.NfcAdapterStateOn;
        }
        return isEnabled;
    }

    /**
     * Forces a full evaluation: refreshes hceEnabled and sets stateCheckPending so the Init case
     * of recheckStatesAndServices runs its support and adapter checks, then runs the recheck.
     */
    private synchronized void checkNfcAdapterState() {
        // refresh the adapter state and force a state re-check
        hceEnabled = refreshNfcAdapterState();
        stateCheckPending = true;
        if (debugLogging) {
            log("checkNfcAdapterState/recheckStatesAndServices");
        }
        recheckStatesAndServices();
    }

    /**
     * Exceptions are swallowed so teardown continues; the platform throws IllegalArgumentException
     * for unbinding a connection that is not bound or unregistering a receiver twice, so repeated
     * close calls are tolerated.
     */
    private void unbindServices() {
        if (context != null) {
            if (serviceConnection != null) {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                    if (debugLogging) {
                        log("Error while unbind service :" + e);
                    }
                }
            }
            if (adapterStateReceiver != null) {
                try {
                    context.unregisterReceiver(adapterStateReceiver);
                } catch (Exception e) {
                    if (debugLogging) {
                        log("Error while unregister receiver :" + e);
                    }
                }
            }
        }
    }

    /**
     * Adapter off marks each enabled service HCE-not-ready with onSessionExpired; adapter on sets
     * stateCheckPending so an Init state is evaluated again. In both cases readerConnected is
     * cleared before the recheck, and the listener then receives the new adapter state through
     * onCardDetected.
     */
    private synchronized void onNfcAdapterStateChanged() {
        if (debugLogging) {
            log("Interface change detected..");
        }
        hceEnabled = refreshNfcAdapterState();

        if (!hceEnabled) {
            setPendingHceNotReady();
        } else {
            stateCheckPending = true;
        }

        if (adapterState != null) {
            // if NFC interface is disabled we are not connected to any reader
            switch (adapterState) {
                case NfcAdapterStateOn:
                case NfcAdapterStateOff:
                    setReaderConnected(false);
                    break;
            }
        }
        recheckStatesAndServices();
        if (callback != null) {
            callback.onCardDetected(adapterState);
        }
    }

    /**
     * Takes the object monitor, then lock; returns true as soon as one service reports
     * isEnabled().
     */
    private synchronized boolean hasActiveServices() {
        synchronized (lock) {
            for (AidService tmp : services) {
                if (tmp.isEnabled()) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized boolean isReaderConnected() {
        return readerConnected;
    }

    /**
     * Marks the reader link up; in Active the recheck moves to Connected, after which enable and
     * disable calls are postponed as busy states.
     */
    @Override
    public void onReaderConnected(long timeStamp, byte readerType, byte[] readerTypeData) {
        if (debugLogging) {
            log("--> Connected to reader");
        }
        setReaderConnected(true);
        recheckStatesAndServices();
    }

    /**
     * Adds a new service, or resets one with the same id and mode to ServiceStateAdded, so
     * duplicates never enter the list; both paths report onSessionReset. No AID is registered
     * until enableAid.
     */
    public void addAid(long serviceId, AidMode mode) throws ExchangeException {
        synchronized (lock) {
            if (debugLogging) {
                log("add AID ");
            }
            AidService tmpService = findService(serviceId, mode);
            if (tmpService != null) {
                // already known -> only reset its state
                tmpService.setState(ServiceState.ServiceStateAdded);
            } else {
                tmpService = new AidService(serviceId, mode);
                tmpService.setState(ServiceState.ServiceStateAdded);
                services.add(tmpService);
            }
            if (callback != null) {
                callback.onSessionReset(tmpService.getServiceId(), tmpService.getMode());
            }
        }
    }

    /**
     * Sends data through the bound remote service when serviceBound is set and skips the send
     * otherwise; a RemoteException is only logged. The listener then receives onResponseReady with
     * lastUuid whether or not the send happened.
     */
    public void forwardToService(long sessionServiceId, AidMode mode, byte[] data) {
        try {
            if (serviceBound) {
                hceService.sendResponse(data);
            } else {
                if (debugLogging) {
                    log("Service not found...");
                }

            }
        } catch (RemoteException e) {
            if (debugLogging) {
                logError(e);
            }

        }
        if (this.callback != null) {
            this.callback.onResponseReady(sessionServiceId, mode, data, lastUuid);
        }
    }

    /**
     * Throws ExchangeException when no service matches or an immediate unregister fails. Without a
     * reader the AID is unregistered now, the service becomes Disabled and true is returned. With
     * a reader connected the service becomes ServiceStateDisabled_HCE_busy, false is returned, and
     * disablePendingServices finishes it after the reader leaves.
     */
    public boolean disableAid(long serviceId, AidMode mode, boolean silent) throws ExchangeException {
        boolean result = false;
        boolean isPending = false;
        synchronized (lock) {
            if (debugLogging) {
                log("disable AID called");
            }
            // check if AID is registered (service registered)
            AidService registeredService = findService(serviceId, mode);
            if (registeredService == null) {
                throw new ExchangeException("Service not found");
            }
            if (debugLogging) {
                log("disable AID called after get service");
            }
            // Taken before the state change below: onSessionExpired is reported only for a service
            // that had no pending enable or disable, such as a plain Enabled one.
            isPending = registeredService.isDisabledBusy()
                    || registeredService.isEnabledBusy()
                    || registeredService.isNotReady();

            ServiceState state;
            if (!isReaderConnected()) {
                // ok, we are not connected to a card reader at the moment
                // we should assume that the other endpoint is in IDLE state
                result = unregisterServiceAid(registeredService);
                if (!result) {
                    throw new ExchangeException(
                            "Unable to disable service with identifier "
                                    + registeredService.getServiceId() + " and mode "
                                    + registeredService.getMode());
                }
                state = ServiceState.ServiceStateDisabled;
            } else {
                // we are connected and already passed the onConnected callback -> postpone
                state = ServiceState.ServiceStateDisabled_HCE_busy;
            }
            registeredService.setState(state);
            if (debugLogging) {
                log("disable AID called with status " + result + " pending service: " + isPending);
            }
            if (!isPending) {
                // no pending service, so a session will expire here
                if (callback != null) {
                    callback.onSessionExpired(serviceId, mode);
                }
            }
        }

        // Runs after lock is released; for example, when this was the last enabled service, Active
        // moves to NotActive and ends as Idle.
        recheckStatesAndServices();

        if (debugLogging) {
            log("return disable AID called with status " + result);
        }
        return result;
    }

    @Override
    public void close() {
        removeAllAids(true);
        unbindServices();
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Does nothing for a service in a busy state and throws ExchangeException for an unknown one.
     * An enabled service is disabled first; with silent set its state is forced to Disabled, and
     * this method skips its own recheck and onSessionReleased, while disableAid still runs its
     * recheck and may report onSessionExpired.
     */
    public void removeAid(long serviceId, AidMode mode, boolean silent) throws ExchangeException {
        synchronized (lock) {
            if (debugLogging) {
                log("Remove AID, silent:" + silent);
            }

            AidService service = findService(serviceId, mode);
            if (service == null) {
                throw new ExchangeException("Service not found");
            }
            if (service.isBusy()) {
                if (debugLogging) {
                    log("service is in busy state..");
                }
                return;
            }
            if (service.isEnabled()) {
                disableAid(service.getServiceId(), service.getMode(), silent);
                // A postponed disable is completed right away, since once the service is removed
                // from services no pending pass can reach it.
                if (service.isDisabledBusy()) {
                    // the service leaves the list, so the postponed unregister cannot run later
                    unregisterServiceAid(service);
                }
                if (silent) {
                    service.setState(ServiceState.ServiceStateDisabled);
                } else {
                    recheckStatesAndServices();
                }
            }
            services.remove(service);
            if (!silent) {
                if (callback != null) {
                    callback.onSessionReleased(service.getServiceId(), service.getMode());
                }
            }
        }
    }

    /**
     * Returns early when card emulation or otherService is missing. Ids and modes are copied into
     * an ArrayMap first, because removeAid removes entries from services and iterating that list
     * meanwhile would fail; each removeAid call then finds the service again from the copied pair.
     */
    public void removeAllAids(boolean silent) {
        synchronized (lock) {
            if (debugLogging) {
                log("Remove all AIDs -> silent:" + silent);
            }


            if (cardEmulation == null) {
                return;
            }
            if (otherService == null) {
                return;
            }

            final ArrayMap<Long, AidMode> bufferMap = new ArrayMap<>(
                    services.size());

            for (AidService tmp : services) {
                bufferMap.put(tmp.getServiceId(), tmp.getMode());
            }

            Set<Map.Entry<Long, AidMode>> entries = bufferMap.entrySet();
            for (Map.Entry<Long, AidMode> tmpEntry : entries) {
                try {
                    removeAid(tmpEntry.getKey(), tmpEntry.getValue(), silent);
                } catch (ExchangeException e) {
                    // exceptions should not occur, since we request here, what we got
                }
            }
        }
    }

    @Override
    public void onDataReceived(long timeStamp, byte readerType, String uuidString, byte[] data) {
        if (debugLogging) {
            log("--> Data in HCE Lib received:\n" + BleUtils.bytesToHex(data));
        }

        AidMode mode = AidMode.ProjectIdMode;
        if (readerType == 1) {
            mode = AidMode.MobileAppIdMode;
        }

        // no enabled service for this data -> answer with an error response
        synchronized (lock) {
            AidService service = findService(timeStamp, mode);
            if (service == null) {
                if (debugLogging) {
                    log("Service not found");
                }
                forwardToService(timeStamp, mode, errorResponse);
                return;
            } else if (service.getState() != ServiceState.ServiceStateEnabled) {
                if (debugLogging) {
                    log("Service has wrong state -> State:" + service.getState());
                }
                forwardToService(timeStamp, mode, errorResponse);
                return;
            }
        }

        // UUID.fromString throws IllegalArgumentException for a malformed string, before any
        // listener call.
        lastUuid = UUID.fromString(uuidString);

        if (callback != null) {
            // The message is reported before onSessionOpened, both with the UUID just parsed.
            callback.onMessageReceived(timeStamp, mode, data, lastUuid);
            callback.onSessionOpened(timeStamp, mode, lastUuid);
        }
    }

    /**
     * Throws ExchangeException for an unknown service or a failed immediate registration. With no
     * reader, adapter on and HCE supported, the AID is registered now, the service is marked
     * Enabled, onSessionClosed is reported and true is returned. With no reader but the adapter
     * off or HCE unsupported it is marked ServiceStateEnabled_HCE_not_ready; with a reader
     * connected it is marked ServiceStateEnabled_HCE_busy. Both of these return false and are
     * registered later by the pending passes.
     */
    public boolean enableAid(long serviceId, AidMode mode) throws ExchangeException {
        boolean result = false;
        synchronized (lock) {
            if (debugLogging) {
                log("enable AID called");
            }
            // check if AID is registered (service registered)
            AidService service = findService(serviceId, mode);
            if (service == null) {
                throw new ExchangeException("Service not found");
            }
            ServiceState tmp;
            if (!isReaderConnected()) {
                if (isHceEnabled() && isHceSupported()) {
                    // only register, if HCE support is available and HW is enabled
                    // we know that are not connected, so we can just enable the AID
                    result = registerServiceAid(service);
                    if (!result) {
                        throw new ExchangeException("Unable to enable service with identifier "
                                + service.getServiceId() + " and mode " + service.getMode());
                    }
                    tmp = ServiceState.ServiceStateEnabled;
                } else {
                    tmp = ServiceState.ServiceStateEnabled_HCE_not_ready;
                }
            } else {
                // we are connected and already passed the onConnected callback -> postpone
                tmp = ServiceState.ServiceStateEnabled_HCE_busy;
            }
            service.setState(tmp);
            if (result && callback != null) {
                callback.onSessionClosed(service.getServiceId(), service.getMode());
            }
        }
        // For example, Idle with the adapter on becomes Active once this service is enabled.
        recheckStatesAndServices();
        return result;
    }

    @Override
    public void onDeactivated(int i) {
        setReaderConnected(false);
        recheckStatesAndServices();
    }


    /**
     * Starts the host service before binding, so as a started Android service it keeps running
     * after unbind; binds it with BIND_AUTO_CREATE, then runs the first adapter check, which moves
     * hceState out of Init when the adapter is already on.
     */
    public void bindHceServices() {
        Intent intent = new Intent(context, HceHostService.class);
        context.startService(intent);

        context.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);

        checkNfcAdapterState();
    }

    /**
     * Returns the value computed once by checkHceSupport in the constructor.
     */
    public synchronized boolean isHceSupported() {
        return hceSupported;
    }
}
