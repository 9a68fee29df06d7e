/*
 * Wraps the given binder with DeviceIdServiceHelper and returns the service's id, throwing
 * DeviceIdException when the helper gives back no interface.
 */
package com.milavex.sdk.core;

import android.os.IBinder;
import android.os.RemoteException;

class DeviceIdFetcher implements DeviceIdProvider {

    public DeviceIdFetcher(SamsungDeviceIdProvider internal) {
    }

    @Override
    public String getOaid(IBinder service) throws RemoteException {
        IDeviceIdService iface = DeviceIdServiceHelper.asInterface(service);
        if (iface == null) throw new DeviceIdException("IDeviceIdService is null");
        return iface.getId();
    }
}
