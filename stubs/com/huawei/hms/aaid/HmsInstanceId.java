/* Stand-in for Huawei HMS Push's HmsInstanceId (not served by any registry); see standin.PushStandIn. */
package com.huawei.hms.aaid;

import android.content.Context;
import standin.PushStandIn;

public class HmsInstanceId {
  private final Context context;

  private HmsInstanceId(Context context) {
    this.context = context.getApplicationContext();
  }

  public static HmsInstanceId getInstance(Context context) {
    return new HmsInstanceId(context);
  }

  /** Blocks like the real call and returns the app's token, or throws when HMS refuses. */
  public String getToken(String appId, String scope) throws Exception {
    if (!PushStandIn.supported("huawei")) throw new Exception("HMS Core is not installed");
    if (appId == null || appId.trim().isEmpty()) throw new Exception("appId is empty");
    if (PushStandIn.refused("huawei")) throw new Exception("code=" + PushStandIn.REFUSED);
    return PushStandIn.token(context, "huawei");
  }

  public void deleteToken(String appId, String scope) throws Exception {
    PushStandIn.deleteToken(context, "huawei");
  }
}
