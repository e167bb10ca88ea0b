/*
 * Client side of the scanner service's Binder interface, limited here to registering a callback
 * for decode results. asInterface returns a same-process implementation directly or wraps the
 * binder in Proxy. Proxy sends the callback's binder in one transaction. When the remote side does
 * not handle that transaction, Proxy falls back to an optional static default implementation.
 */
package com.obnovia.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanner extends IInterface {
    void registerSymbologyResultCallback(IScannerSymResultCallBack symbologyResultCallback) throws RemoteException;

    abstract class Stub extends Binder implements IScanner {
        public Stub() {
        }

        public static IScanner asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.obnovia.scanner.IScanner");
                return iin != null && iin instanceof IScanner ? (IScanner) iin : new Stub.Proxy(obj);
            }
        }

        /**
         * Returns Proxy.sDefaultImpl, which is null unless some caller assigns it.
         */
        public static IScanner getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static class Proxy implements IScanner {
            public static IScanner sDefaultImpl;
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerSymbologyResultCallback(IScannerSymResultCallBack symbologyResultCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.obnovia.scanner.IScanner");
                    // The callback travels as its binder so the service can call back into this
                    // process; a null callback is sent as a null binder.
                    _data.writeStrongBinder(symbologyResultCallback != null ? symbologyResultCallback.asBinder() : null);
                    // If transact returns false and a default implementation is set, the call goes
                    // to that implementation; in every other case the reply is checked for an
                    // exception the service wrote.
                    boolean _status = this.remote.transact(38, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerSymbologyResultCallback(symbologyResultCallback);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
