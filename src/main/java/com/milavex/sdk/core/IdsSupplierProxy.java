/*
 * Binder proxy that fetches an OAID string from a remote IdsSupplier service. It sends transaction
 * code 3 with the interface token, and readException rethrows a remote-side exception before the
 * reply string is read.
 */
package com.milavex.sdk.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class IdsSupplierProxy implements IdsSupplier {
    private IBinder remote;

    public IdsSupplierProxy(IBinder iBinder) {
        this.remote = iBinder;
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public String getOAID() throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel obtain2 = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.android.creator.IdsSupplier");
            if (!this.remote.transact(3, obtain, obtain2, 0)) {
                int i = IdsSupplierManager.DEFAULT_CODE;
            }
            obtain2.readException();
            return obtain2.readString();
        } finally {
            obtain2.recycle();
            obtain.recycle();
        }
    }
}
