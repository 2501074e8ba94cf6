package hce.exchange.emulation.host.apdu;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import hce.exchange.service.ChannelListener;
import hce.exchange.service.HceExchangeService;
import hce.exchange.service.StateListener;

/**
 * The bound service NfcConnectivity starts and binds: its binder is the HceExchangeService through
 * which NfcConnectivity registers its ChannelListener and sends the response APDUs.
 *
 * It links the two sides within the app's process: OtherHceService hands the reader's APDUs to the
 * bound ChannelListener, and the responses go back to the OtherHceService that answers the reader
 * now. It must run in the app's process (no android:process), because the binders work only there.
 */
public class HceHostService extends Service {

    /**
     * The listener NfcConnectivity bound, or null while none is bound.
     */
    private static ChannelListener channel;

    /**
     * The APDU handler of the OtherHceService whose reader session is open, or null.
     */
    private static StateListener apduHandler;

    /**
     * One binder per service instance; the state it reaches is static and shared.
     */
    private final HceExchangeService.Stub binder = new HceExchangeService.Stub() {

        @Override
        public void bindChannel(ChannelListener listener) {
            setChannel(listener);
        }

        @Override
        public void sendResponse(byte[] response) throws RemoteException {
            // A response with no open reader session has nobody to go to and is dropped.
            StateListener handler = getApduHandler();
            // The handler is read under the class lock, so a session closing at the same moment
            // either gets this response or is already gone.
            if (handler != null) {
                handler.onApduResponse(response);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The client that bound the channel is gone.
        setChannel(null);
        // False means onRebind is not called; a client that binds again must call bindChannel
        // again to restore the channel cleared here.
        return false;
    }

    /**
     * The fields are static so OtherHceService, a separate service object, can reach them without
     * binding. Every access takes the one class lock.
     */
    private static synchronized void setChannel(ChannelListener listener) {
        channel = listener;
    }

    /**
     * The listener the reader's APDUs go to, or null when NfcConnectivity is not bound.
     */
    static synchronized ChannelListener getChannel() {
        return channel;
    }

    private static synchronized StateListener getApduHandler() {
        return apduHandler;
    }

    /**
     * Makes handler the one that receives the response APDUs.
     */
    static synchronized void setApduHandler(StateListener handler) {
        apduHandler = handler;
    }

    /**
     * Drops handler, if it is still the one that receives the response APDUs.
     */
    static synchronized void clearApduHandler(StateListener handler) {
        // Identity check: an older session closing late must not clear the handler a newer session
        // has set.
        if (apduHandler == handler) {
            apduHandler = null;
        }
    }
}
