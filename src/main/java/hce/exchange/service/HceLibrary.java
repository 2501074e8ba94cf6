/*
 * Adapts an NfcConnectivity instance to a BleLibraryCallback: SessionEventListener events arrive
 * here and most are relayed to the listener tagged with the HCE source, with HCE and adapter
 * states mapped to LibState. A listener should be set before initialize, which builds and binds
 * the connectivity service; services are then added, enabled, disabled or removed by id. Enable
 * and disable take a one-permit semaphore that stays held until the matching session callback
 * releases it on a private handler thread, so a second enable or disable waits for that release.
 * When noHceSupport is true, service-backed operations return early.
 */
package hce.exchange.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import app.ble.callback.AidMode;
import app.ble.callback.BleLibraryCallback;
import app.ble.callback.LibSource;
import app.ble.callback.LibState;
import app.ble.core.BleUtils;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class HceLibrary implements SessionEventListener {

    private static boolean debugLogging = false;

    private static final LibSource librarySource = LibSource.LibSourceHce;
    /**
     * Last adapter state recorded; starts null and becomes Off through onCardDetected or On when
     * HCE init completes.
     */
    private NfcAdapterState adapterState;
    private HceState hceState;
    /**
     * Computed once at class load from BleUtils.isEmulator; when true, no NfcConnectivity is
     * created.
     */
    private static final boolean noHceSupport = BleUtils.isEmulator();
    private boolean active = false;
    private NfcConnectivity service;
    private BleLibraryCallback listener;
    /**
     * One permit, taken by enableService or disableService and released either there on failure or
     * later in onSessionClosed or onSessionExpired; java.util.concurrent.Semaphore has no owner,
     * so the handler thread may release a permit taken on a caller thread.
     */
    private Semaphore serviceLock;
    private Context context;
    /**
     * Runs posted session callbacks on handlerThread, off the caller's thread and without this
     * object's monitor.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Silently drops the notification while no listener is set.
     */
    private void notifyLibState(LibState state) {
        if (listener != null) {
            listener.onStatusChanged(librarySource, state);
        }
    }

    public HceLibrary(Context context) {
        if (debugLogging) {
            log("INIT HCE Lib");
        }
        this.context = context;
        this.active = false;
        this.serviceLock = new Semaphore(1);

        // Create background thread
        this.handlerThread = new HandlerThread("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib");
        this.handlerThread.start();

        // Create a handler attached to the HandlerThread's Looper
        handler = new Handler(this.handlerThread.getLooper());
        if (debugLogging) {
            log("HCE Lib THREAD ID: " + this.handlerThread.getThreadId());
        }
    }

    private void log(String message) {
        HceUtil.logDebug("HceLib", message);
    }

    private void acquireLock() throws AidEncodingException {
        try {
            // Waits at most one second for the permit; a timeout, for example while an earlier
            // enable still awaits onSessionClosed, surfaces as AidEncodingException.
            if (!serviceLock.tryAcquire(1000, TimeUnit.MILLISECONDS)) {
                if (debugLogging) {
                    log("Error while acquire the lock");
                }
                throw new AidEncodingException("Error while acquire the lock");
            }
        } catch (InterruptedException e) {
            if (debugLogging) {
                log("Error while acquire the lock");
            }
            throw new AidEncodingException("Error while acquire the lock");
        }
    }

    private void releaseLock() {
        serviceLock.release();
    }

    @Override
    public void onSessionOpened(long sessionId, AidMode mode, UUID requestRefId) {
        if (listener != null) {
            listener.isActive(LibSource.LibSourceHce, sessionId, mode, requestRefId);
        }
    }

    @Override
    public void onSessionClosed(final long sessionId, final AidMode mode) {
        if (debugLogging) {
            log("Callback: nfcConnectivityDidEnableAid");
        }
        // Posting keeps the listener call and the release on the handler thread, so neither needs
        // this object's monitor, which a synchronized caller may hold while waiting in
        // acquireLock.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart(librarySource, sessionId, mode);
                }
                // Lock was taken in enableService
                releaseLock();
            }
        });
    }

    @Override
    public void onCardDetected(NfcAdapterState state) {
        if (debugLogging) {
            log("New HCE adapter state: " + state.toString());
        }
        // A repeated report of the current state is ignored, so Off followed by Off notifies once.
        if (state == this.adapterState) {
            return;
        }
        // Only Off is acted on; an On report leaves adapterState unchanged, and it becomes On only
        // through HceStateInitDone.
        switch (state) {
            case NfcAdapterStateOff:
                this.adapterState = NfcAdapterState.NfcAdapterStateOff;
                notifyLibState(LibState.LibStateErrorNotActivated);
                break;
            default:
                break;
        }
    }

    @Override
    public void onTransformReady(HceState stt) {
        this.hceState = stt;
        if (debugLogging) {
            log("New HCE state: " + this.hceState.toString());
        }
        LibState libState;
        switch (stt) {
            case HceStateUnknown:
                libState = LibState.LibStateUnknown;
                break;
            case HceStateInitDone:
                // Completing HCE init also marks the adapter On, so a later Off report is no
                // longer a duplicate and is notified.
                this.adapterState = NfcAdapterState.NfcAdapterStateOn;
                libState = LibState.LibStateInitDone;
                break;
            case HceStateNotActive:
                libState = LibState.LibStateDisabled;
                break;
            case HceStateActive:
                libState = LibState.LibStateEnabled;
                break;
            case HceStateConnected:
                libState = LibState.LibStateConnected;
                break;
            case HceStateDisconnected:
                libState = LibState.LibStateDisconnected;
                break;
            case HceStateErrorNotSupported:
                libState = LibState.LibStateErrorNotSupported;
                break;
            // States without a case here, HceStateInit, HceStateIdle and HceStateErrorGeneral, are
            // all reported as LibStateErrorGeneral.
            default:
                libState = LibState.LibStateErrorGeneral;
                break;
        }
        notifyLibState(libState);
    }

    @Override
    public void onMessageReceived(long sessionId, AidMode mode, byte[] apdu, UUID requestId) {
        if (listener != null) {
            listener.onData(LibSource.LibSourceHce, sessionId, mode, apdu, requestId);
        }
    }

    @Override
    public void onResponseReady(long sessionId, AidMode mode, byte[] apdu, UUID requestId) {
        if (listener != null) {
            listener.onFinish(LibSource.LibSourceHce, sessionId, mode, apdu, requestId);
        }
    }

    @Override
    public void onSessionReset(long sessionId, AidMode mode) {
        // Only logs; the listener is not told.
        if (debugLogging) {
            log("Callback: nfcConnectivityDidAddAid");
        }
    }

    @Override
    public void onSessionExpired(final long sessionId, final AidMode mode) {
        if (debugLogging) {
            log("Callback: nfcConnectivityDidDisableAid");
        }
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             if (listener != null) {
                                 listener.onStop(librarySource, sessionId, mode);
                             }
                             // Lock was taken in disableService
                             releaseLock();
                         }
                     }
        );
    }

    @Override
    public void onSessionReleased(long sessionId, AidMode mode) {
        // Like onSessionReset, this only logs.
        if (debugLogging) {
            log("Callback: nfcConnectivityDidRemoveAid");
        }
    }

    public synchronized void forwardApdu(long sessionId, AidMode mode, byte[] apduBytes) {
        // Without HCE support, or before initialize creates the service, the APDU is dropped
        // silently.
        if (noHceSupport) {
            return;
        }
        if (service == null) {
            return;
        }
        this.service.forwardToService(sessionId, mode, apduBytes);
    }

    public synchronized boolean setListener(BleLibraryCallback listener) {
        // A null listener is refused with false and the current listener is kept.
        if (listener == null) {
            return false;
        }
        this.listener = listener;
        return true;
    }

    public synchronized void initialize() throws AidEncodingException {
        // Without HCE support the library counts as active but reports LibStateErrorNotActivated,
        // and no service is created.
        if (noHceSupport) {
            this.active = true;
            notifyLibState(LibState.LibStateErrorNotActivated);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop nothing is created and active stays false, so nothing is bound.
            this.active = false;
        } else {
            try {
                service = new NfcConnectivity(context, this);
                this.active = true;
            } catch (ExchangeException e) {
                // A failing NfcConnectivity constructor leaves service unchanged and skips the
                // state reset and binding below.
                throw new AidEncodingException(e);
            }
        }
        hceState = HceState.HceStateUnknown;
        // Binds only when a service exists and active is true; the emulator and pre-Lollipop paths
        // skip it.
        if (service != null && this.active) {
            service.bindHceServices();
        }
    }

    public synchronized boolean isReady() {
        // Reports ready without HCE support, and not ready before initialize has created a
        // service.
        if (noHceSupport) {
            return true;
        }
        if (service != null) {
            return service.isHceSupported();
        }
        return false;
    }

    public synchronized boolean addService(long serviceId, AidMode mode) throws AidEncodingException {
        if (debugLogging) {
            log("Add Service " + serviceId);
        }
        // Add, remove and disable report success without HCE support, while enableService reports
        // false in that case.
        if (noHceSupport) {
            return true;
        }
        if (service == null) {
            return false;
        }

        try {
            service.addAid(serviceId, mode);
        } catch (ExchangeException e) {
            throw new AidEncodingException("Error during enable HCE service", e);
        }
        return true;
    }

    public synchronized void deactivate() {
        // Removes every AID through the service; does nothing before initialize.
        if (this.service != null) {
            this.service.removeAllAids(false);
        }
    }

    public synchronized boolean disableService(long serviceId, AidMode mode) throws AidEncodingException {
        boolean result;
        if (debugLogging) {
            log("Disable Service " + BleUtils.bytesToHex(BleUtils.longToBytes(serviceId)));
        }
        if (noHceSupport) {
            return true;
        }
        if (service == null) {
            return false;
        }

        try {
            // A timeout here throws before disableAid is called, with no permit held.
            acquireLock();
            result = this.service.disableAid(serviceId, mode, false);
            // On false the permit is returned at once and false is returned; on true it stays held
            // until onSessionExpired releases it.
            if (!result) {
                releaseLock();
            }
        } catch (ExchangeException e) {
            releaseLock();
            throw new AidEncodingException("Error during disable HCE service", e);
        }
        return result;
    }

    public synchronized boolean enableService(long serviceId, AidMode mode) throws AidEncodingException {
        if (debugLogging) {
            log("Enable Service " + serviceId);
        }
        if (noHceSupport) {
            return false;
        }
        if (service == null) {
            return false;
        }
        // An unsupported device returns false before the lock is taken.
        if (!this.service.isHceSupported()) {
            return false;
        }

        try {
            acquireLock();
            // A false result is turned into an exception after returning the permit; on success
            // the permit stays held until onSessionClosed releases it, blocking further enable or
            // disable calls meanwhile.
            if (!this.service.enableAid(serviceId, mode)) {
                releaseLock();
                throw new AidEncodingException("Error during enable HCE service");
            }
        } catch (ExchangeException e) {
            releaseLock();
            throw new AidEncodingException("Error during enable HCE service", e);
        }
        return true;
    }

    public synchronized boolean removeService(long serviceId, AidMode mode) throws AidEncodingException {
        if (debugLogging) {
            log("Remove Service " + serviceId);
        }
        if (noHceSupport) {
            return true;
        }
        if (service == null) {
            return false;
        }
        try {
            // true is returned whenever removeAid does not throw.
            this.service.removeAid(serviceId, mode, false);
        } catch (ExchangeException e) {
            throw new AidEncodingException("Error during enable HCE service", e);
        }
        return true;
    }
}
