/*
 * Asks the com.asus.msa.SupplementaryDID service for a device identifier by binding to it through
 * ServiceConnector, with an AsusConnectCallback that holds this provider; isAvailable checks
 * whether that package is installed.
 */
package com.milavex.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

class AsusOaidProvider implements DeviceIdSupplier {
  private final Context context;

  @Override
  public void fetchDeviceId(DeviceIdCallback listener) {
    // With a null context or a null listener the request is dropped and the listener is never
    // called.
    if (this.context != null) {
      if (listener != null) {
        var intent = new Intent("com.asus.msa.action.ACCESS_DID");
        var componentName = new ComponentName(
            "com.asus.msa.SupplementaryDID",
            "com.asus.msa.SupplementaryDID.SupplementaryDIDService"
        );

        intent.setComponent(componentName);
        ServiceConnector.bind(this.context, intent, listener, new AsusConnectCallback(this));
      }
    }
  }

  @Override
  public boolean isAvailable() {
    if (this.context == null) {
      return false;
    } else {
      // Any failure, including the package not being found, counts as unavailable.
      try {
        var packageInfo = AppInfoHolder.getPackageManager().getPackageInfo("com.asus.msa.SupplementaryDID", 0);
        return packageInfo != null;
      } catch (Exception e) {
        return false;
      }
    }
  }

  public AsusOaidProvider(Context context) {
    this.context = context;
  }
}
