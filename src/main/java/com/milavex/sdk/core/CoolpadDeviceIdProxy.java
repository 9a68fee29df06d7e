/*
 * Binder proxy that asks a remote device-ID service for an ID tied to a package name. It writes
 * the interface token and the package string, sends transaction code 2, and lets readException
 * rethrow any remote-side exception. It then returns the reply string.
 */
package com.milavex.sdk.core;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class CoolpadDeviceIdProxy implements DeviceIdService {
        private IBinder remote;

        public CoolpadDeviceIdProxy(IBinder iBinder) {
            this.remote = iBinder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        @Override
        public String getIdForPackage(String str) throws RemoteException {
            Parcel obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.coolpad.deviceidsupport.IDeviceIdManager");
                obtain.writeString(str);
                if (!this.remote.transact(2, obtain, obtain2, 0)) {
                    int i = DeviceIdServiceManager.DEFAULT_CODE;
                }
                obtain2.readException();
                return obtain2.readString();
            } finally {
                obtain2.recycle();
                obtain.recycle();
            }
        }
    }
