/*
 * Client-side Binder proxy for a remote device-identifier service. Each call writes the interface
 * token, sends a transaction (code 2 for the tracking flag, 1 for the identifier) and reads the
 * reply after readException rethrows any remote failure. Both parcels are recycled in finally on
 * every path.
 */
package com.milavex.sdk.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class OpenDeviceIdProxy implements OpenDeviceIdService {
    private IBinder remote;

    public OpenDeviceIdProxy(IBinder iBinder) {
        remote = iBinder;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        boolean result = false;
        try {
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            if (!remote.transact(2, data, reply, 0)) {
                int ignored = Stub.defaultValue;
            }
            reply.readException();
            // Any non-zero int in the reply counts as true; zero leaves the false default.
            if (reply.readInt() != 0) {
                result = true;
            }
            return result;
        } finally {
            reply.recycle();
            data.recycle();
        }

    }

    @Override
    public String getOaid() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
            if (!remote.transact(1, data, reply, 0)) {
                int ignored = Stub.defaultValue;
            }
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }

    }
}
