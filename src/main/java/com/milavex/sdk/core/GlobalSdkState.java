/*
 * Process-wide singleton, created on the first getInstance call. It hands out a DeviceInfoProvider
 * that is also created on first use, and gives static access to an SDK tag and to the custom
 * controller from the MilaVexSdk configuration.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.MilaVexSdkConfig;
import com.milavex.sdk.api.CustomController;

public class GlobalSdkState {
  private static GlobalSdkState instance;
  /**
   * Empty until setSdkTag is called; the setter returns the tag it stored.
   */
  private static String sdkTag = "";
  private SdkInfoProvider provider;

  public static String getSdkTag() {
    return sdkTag;
  }

  public static String setSdkTag(String tag) {
    sdkTag = tag;
    return tag;
  }

  /**
   * The state argument is not read. Null is returned when the SDK config is null.
   */
  public static CustomController getCustomController(GlobalSdkState state) {
    MilaVexSdkConfig sdkConfig = MilaVexSdk.getInstance().getSdkConfig();
    return sdkConfig != null ? sdkConfig.customController : null;
  }

  private GlobalSdkState() {
  }

  public static GlobalSdkState getInstance() {
    if (instance == null) {
      synchronized (GlobalSdkState.class) {
        if (instance == null) {
          instance = new GlobalSdkState();
        }
      }
    }

    return instance;
  }

  public SdkInfoProvider getProvider() {
    if (provider != null) {
      return (SdkInfoProvider) provider;
    } else {
      // Created on the first call and reused after that; the new provider is given this state.
      SdkInfoProvider created = new DeviceInfoProvider(this);
      return provider = created;
    }
  }
}
