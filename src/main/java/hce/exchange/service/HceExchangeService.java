package hce.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the HCE host service, handed out by its binder. NfcConnectivity binds its
 * ChannelListener to it and sends the response APDUs through it.
 *
 * Works within one process only: the Stub attaches itself, so asInterface returns the local
 * object; there is no proxy for a binder of another process (NfcConnectivity's own asBinder is
 * null).
 */
public interface HceExchangeService extends IInterface {

    void bindChannel(ChannelListener listener) throws RemoteException;

    void sendResponse(byte[] response) throws RemoteException;

    abstract class Stub extends Binder implements HceExchangeService {

        /**
         * This must be the same string for attachInterface and queryLocalInterface, or asInterface
         * always returns null.
         */
        private static final String DESCRIPTOR = "hce.exchange.service.HceExchangeService";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object behind the binder, or null for a binder of another process.
         */
        public static HceExchangeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Only a binder created in this process returns its attached object; for a binder of
            // another process this gives null, and no proxy is built.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof HceExchangeService) {
                return (HceExchangeService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
