/*
 * Declares a two-method Binder callback for AID selection and APDU responses, with both sides of
 * the IPC: Stub receives transactions and Proxy2 sends them. A Stub subclass attaches itself under
 * the descriptor, so asInterface hands in-process callers the object directly and wraps other
 * binders in Proxy2. Proxy2 writes the descriptor token and arguments and sends a one-way
 * transaction; Stub.onTransact checks the token, reads the arguments in the same order and calls
 * the matching method.
 */
package hce.exchange.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback interface for APDU handling.
 */
public interface StateListener extends IInterface {

    /**
     * @param aid the selected aid
     */
    void onAidSelected(String aid);

    /**
     * @param response response to handle
     */
    void onApduResponse(byte[] response) throws RemoteException;


    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements StateListener {

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this stub under the descriptor so queryLocalInterface in the same process
            // returns it instead of a proxy.
            this.attachInterface(this, "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
        }

        /**
         * Cast an IBinder object into an com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback interface,
         * generating a proxy if needed.
         */
        public static StateListener asInterface(IBinder obj) {
            // A null binder yields null, not a proxy.
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
            if (((iin != null) && (iin instanceof StateListener))) {
                return ((StateListener) iin);
            }
            return new StateListener.Stub.Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns this.
            return this;
        }

        public static StateListener getDefaultImpl() {
            return StateListener.Stub.Proxy2.sDefaultImpl;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = "com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback";
            switch (code) {
                // INTERFACE_TRANSACTION is the system query for the descriptor; it is answered
                // without calling any method.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_onAidSelected: {
                    // enforceInterface throws SecurityException when the token does not match, so
                    // a mismatched caller never reaches onAidSelected.
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onAidSelected(_arg0);
                    return true;
                }
                case TRANSACTION_onApduResponse: {
                    data.enforceInterface(descriptor);
                    byte[] _arg0;
                    // createByteArray reads back what writeByteArray wrote, including a null
                    // array.
                    _arg0 = data.createByteArray();
                    this.onApduResponse(_arg0);
                    // Nothing is written to reply, matching the one-way calls the proxy sends.
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact, which handles system codes and
                    // returns false for others.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy2 implements StateListener {
            /**
             * Static fallback shared by all proxies; used only if some code assigns it.
             */
            public static StateListener sDefaultImpl;
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            public void onApduResponse(byte[] apdu) throws android.os.RemoteException {
                // Pooled parcel, recycled in finally whatever transact does.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
                    _data.writeByteArray(apdu);
                    // One-way call under FIRST_CALL_TRANSACTION + 1; a false result goes to the
                    // default implementation if one is set.
                    boolean _status = remote.transact(Stub.TRANSACTION_onApduResponse, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && StateListener.Stub.getDefaultImpl() != null) {
                        StateListener.Stub.getDefaultImpl().onApduResponse(apdu);
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }

            /**
             * onAidSelected declares no RemoteException, so this proxy catches it and the caller
             * never learns the call failed.
             */
            public void onAidSelected(java.lang.String aid) {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.telmerex.mobile.sdk.plugin.telmerex_reader.hce.hce_lib.IHceApduHandlerCallback");
                    _data.writeString(aid);
                    boolean _status = remote.transact(Stub.TRANSACTION_onAidSelected, _data, null, android.os.IBinder.FLAG_ONEWAY);
                    if (!_status && StateListener.Stub.getDefaultImpl() != null) {
                        StateListener.Stub.getDefaultImpl().onAidSelected(aid);
                        return;
                    }
                } catch (RemoteException e) {
                    // one-way call, nothing to report
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Used by Proxy2 when sending and by onTransact when dispatching, so each code must stay
         * distinct.
         */
        static final int TRANSACTION_onAidSelected = (android.os.IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_onApduResponse = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }
}
