/* Stand-in for Huawei HMS's HuaweiApiAvailability (not served by any registry); see standin.PushStandIn. */
package com.huawei.hms.api;

import android.content.Context;
import standin.PushStandIn;

public class HuaweiApiAvailability {
  private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

  public static HuaweiApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isHuaweiMobileServicesAvailable(Context context) {
    return PushStandIn.supported("huawei") ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
  }
}
