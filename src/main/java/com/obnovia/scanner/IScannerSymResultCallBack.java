/*
 * Receiving side of the decode-result callback. Stub takes transactions from the scanner service,
 * unpacks two strings and calls onResult in this process.
 */
package com.obnovia.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScannerSymResultCallBack extends IInterface {
    void onResult(String name, String symbology);

    abstract class Stub extends Binder implements IScannerSymResultCallBack {

        public Stub() {
            // Registering itself under the descriptor lets queryLocalInterface return this object
            // for callers in the same process.
            this.attachInterface(this, "com.obnovia.scanner.IScannerSymResultCallBack");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.obnovia.scanner.IScannerSymResultCallBack");
                    return true;
                case 1:
                    // Throws if the caller's interface token differs, before any argument is read.
                    data.enforceInterface("com.obnovia.scanner.IScannerSymResultCallBack");
                    // Arguments are read in the order the sender wrote them, name then symbology;
                    // swapping these two reads would swap the values.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    this.onResult(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
