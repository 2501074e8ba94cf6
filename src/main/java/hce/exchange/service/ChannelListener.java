/*
 * Declares four one-way Binder callbacks and a client-side proxy that marshals each call into a
 * Parcel. Stub.asInterface turns an IBinder into a ChannelListener, returning the in-process
 * object when the binder holds one under the interface descriptor and wrapping the binder in
 * Proxy2 otherwise. Each proxy method writes the descriptor token and then its arguments in a
 * fixed order, sends the parcel under a fixed transaction code with FLAG_ONEWAY and no reply, and
 * calls the static default implementation only when transact returns false and a default is set.
 */
package hce.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback interface of the HCE library.
 */
public interface ChannelListener extends IInterface {
    /**
     * @param sessionId the id associated with the AID
     * @param mode      service mode
     * @param aid       the aid
     * @param uiccId    uicc id
     */
    void onDataReceived(long sessionId, byte mode, String aid, byte[] uiccId) throws RemoteException;


    /**
     * @param sessionId the id associated with the AID
     * @param mode      service mode
     * @param response  response to handle
     */
    void onReaderConnected(long sessionId, byte mode, byte[] response) throws RemoteException;

    /**
     * @param errorCode the error code
     */
    void onDeactivated(int errorCode) throws RemoteException;

    /**
     * Carries no arguments; the proxy sends only the descriptor token, under
     * FIRST_CALL_TRANSACTION + 3.
     */
    void close() throws RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements ChannelListener {

        /**
         * Cast an IBinder object into an com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback interface,
         * generating a proxy if needed.
         */
        public static ChannelListener asInterface(IBinder obj) {
            // A null binder gives null, not a proxy, so callers must check the result.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only if this process attached one under the
            // descriptor; calls then go direct without marshalling.
            IInterface iin = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
            if (iin != null && iin instanceof ChannelListener) {
                return ((ChannelListener) iin);
            }
            return new ChannelListener.Stub.Proxy2(obj);
        }

        public static ChannelListener getDefaultImpl() {
            return ChannelListener.Stub.Proxy2.sDefaultImpl;
        }

        private static class Proxy2 implements ChannelListener {
            /**
             * One static fallback shared by every proxy; nothing in this interface assigns it, so
             * fallback calls happen only if other code sets it.
             */
            public static ChannelListener sDefaultImpl;
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void onReaderConnected(long sessionId, byte mode, byte[] servicePayload) throws RemoteException {
                // Parcels come from a pool; the finally block recycles this one even if transact
                // throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    // Writes long, byte, then byte array; the receiver must read them in this
                    // order.
                    _data.writeLong(sessionId);
                    _data.writeByte(mode);
                    _data.writeByteArray(servicePayload);
                    // Sent under code FIRST_CALL_TRANSACTION + 1; FLAG_ONEWAY means transact does
                    // not wait for the callee and no reply parcel is used.
                    boolean _status = remote.transact(Stub.TRANSACTION_onDataReceived, _data, null, IBinder.FLAG_ONEWAY);
                    // transact returning false hands the same call to the default implementation
                    // if one is set; otherwise the failure is silent.
                    if (!_status && ChannelListener.Stub.getDefaultImpl() != null) {
                        ChannelListener.Stub.getDefaultImpl().onReaderConnected(sessionId, mode, servicePayload);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void close() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    boolean _status = remote.transact(Stub.TRANSACTION_onHceReady, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && ChannelListener.Stub.getDefaultImpl() != null) {
                        ChannelListener.Stub.getDefaultImpl().close();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so two proxies for one binder report
                // the same asBinder.
                return remote;
            }

            @Override
            public void onDataReceived(long sessionId, byte mode, String aid, byte[] uiccId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    // Order here is long, byte, String, byte array, sent under code
                    // FIRST_CALL_TRANSACTION itself.
                    _data.writeLong(sessionId);
                    _data.writeByte(mode);
                    _data.writeString(aid);
                    _data.writeByteArray(uiccId);
                    boolean _status = remote.transact(Stub.TRANSACTION_onServiceEvent, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && ChannelListener.Stub.getDefaultImpl() != null) {
                        ChannelListener.Stub.getDefaultImpl().onDataReceived(sessionId, mode, aid, uiccId);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onDeactivated(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceLibCallback");
                    _data.writeInt(errorCode);
                    // The error code travels as a single int under FIRST_CALL_TRANSACTION + 2.
                    boolean _status = remote.transact(Stub.TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                    if (!_status && ChannelListener.Stub.getDefaultImpl() != null) {
                        ChannelListener.Stub.getDefaultImpl().onDeactivated(errorCode);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, the lowest code for user calls; each
         * proxy method sends one of them.
         */
        static final int TRANSACTION_onDataReceived = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onHceReady = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onServiceEvent = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onError = (IBinder.FIRST_CALL_TRANSACTION + 2);
    }
}
