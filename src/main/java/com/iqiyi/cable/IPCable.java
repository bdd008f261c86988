/*
 * Defines a binder interface with three calls, query, fetch and send, that carry a CableRequest to
 * another process and, for the first two, bring back a CableResponse. Stub is the receiving side:
 * onTransact checks the interface token, reads a request that may be null, calls the matching
 * abstract method and writes the result into the reply. asInterface gives callers either the local
 * Stub itself or a Proxy2 that writes the same parcel layout and calls transact on the remote
 * binder. query and fetch wait for a reply whose response may be null, while send is one-way, so
 * the caller does not wait and no reply is written.
 */
package com.iqiyi.cable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPCable extends IInterface {

    CableResponse query(CableRequest request) throws RemoteException;

    CableResponse fetch(CableRequest request) throws RemoteException;

    void send(CableRequest request) throws RemoteException;

    abstract class Stub extends Binder implements IPCable {
        /**
         * Both sides must use the same token: Proxy2 writes it with writeInterfaceToken and
         * onTransact checks it with enforceInterface before reading any arguments.
         */
        private static final String DESCRIPTOR = "com.iqiyi.cable.IPCable";
        /**
         * These codes are shared by Proxy2 and onTransact, so renumbering one without the other
         * sends calls to the wrong method.
         */
        static final int TRANSACTION_query = 1;
        static final int TRANSACTION_fetch = 2;
        static final int TRANSACTION_send = 3;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it, so
            // callers in the same process skip parceling entirely.
            attachInterface(this, DESCRIPTOR);
        }

        public static IPCable asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A null binder gives null; a binder in this process gives the Stub object itself; any
            // other binder is wrapped in a new Proxy2.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if ((iInterface != null) && (iInterface instanceof IPCable)) {
                return (IPCable) iInterface;
            }
            return new Proxy2(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            CableResponse _result;
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's interface query with the descriptor string.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_query:
                    data.enforceInterface(DESCRIPTOR);
                    CableRequest _arg0;
                    // A leading int marks a nullable argument: 1 means a CableRequest follows, 0
                    // means null. Proxy2 writes the same marker.
                    if (data.readInt() != 0) {
                        _arg0 = CableRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    _result = query(_arg0);
                    // The status header must come before the result, because the proxy calls
                    // readException before it reads the marker int.
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        // Flag 1 equals Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the
                        // object as a return value.
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_fetch:
                    data.enforceInterface(DESCRIPTOR);
                    CableRequest _arg02;
                    if (data.readInt() != 0) {
                        _arg02 = CableRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg02 = null;
                    }
                    _result = fetch(_arg02);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_send:
                    data.enforceInterface(DESCRIPTOR);
                    CableRequest _arg03;
                    if (data.readInt() != 0) {
                        _arg03 = CableRequest.CREATOR.createFromParcel(data);
                    } else {
                        _arg03 = null;
                    }
                    // Nothing goes into reply here, because the proxy sends this code with
                    // FLAG_ONEWAY and passes no reply parcel.
                    send(_arg03);
                    return true;
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a binder in another process: each call writes the token, the marker and
         * the request, then transacts with the matching code.
         */
        private static class Proxy2 implements IPCable {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public CableResponse query(CableRequest request) throws RemoteException {
                // Parcels come from a shared pool, and the finally block returns both of them even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_query, _data, _reply, 0);
                    // Rethrows here any exception the remote side recorded, before the result is
                    // read.
                    _reply.readException();
                    CableResponse _result;
                    if (_reply.readInt() != 0) {
                        _result = CableResponse.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so calling asInterface on it again in this process
                // yields another proxy.
                return remote;
            }

            @Override
            public CableResponse fetch(CableRequest request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(TRANSACTION_fetch, _data, _reply, 0);
                    _reply.readException();
                    CableResponse _result;
                    if (_reply.readInt() != 0) {
                        _result = CableResponse.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void send(CableRequest request) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (request != null) {
                        _data.writeInt(1);
                        request.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY, transact returns without waiting, so the caller gets
                    // neither a result nor any exception raised by the remote send.
                    remote.transact(TRANSACTION_send, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
