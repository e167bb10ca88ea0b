/*
 * Binder interface for fetching the serial number. asInterface returns the service object itself
 * when it lives in this process. Otherwise it wraps the remote binder in Proxy, which marshals
 * getSN as one transaction and reads back a single string.
 */
package com.obnovia.deviceconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServices extends IInterface {

    String getSN() throws RemoteException;

    abstract class Stub extends Binder implements IServices {

        public static IServices asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.obnovia.deviceconfig.IServices");
                return iin != null && iin instanceof IServices ? (IServices) iin : new Stub.Proxy(obj);
            }
        }

        private static class Proxy implements IServices {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public String getSN() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.obnovia.deviceconfig.IServices");
                    mRemote.transact(1, data, reply, 0);
                    // Rethrows in this process any exception the service wrote into the reply,
                    // before the result string is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
