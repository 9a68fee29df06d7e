/* Stand-in for Honor Push's HonorPushClient (not served by any registry); see standin.PushStandIn. */
package com.hihonor.push.sdk;

import android.content.Context;
import standin.PushStandIn;

public class HonorPushClient {
  private static final HonorPushClient INSTANCE = new HonorPushClient();
  private volatile Context context;

  public static HonorPushClient getInstance() {
    return INSTANCE;
  }

  public void init(Context context, boolean autoInitToken) {
    this.context = context.getApplicationContext();
  }

  public boolean checkSupportHonorPush(Context context) {
    return PushStandIn.supported("honor");
  }

  public void getPushToken(HonorPushCallback<String> callback) {
    final Context app = context;
    PushStandIn.later(() -> {
      if (app == null) {
        callback.onFailure(8002001, "not initialized");
      } else if (!PushStandIn.supported("honor")) {
        callback.onFailure(8002008, "honor push not supported");
      } else if (PushStandIn.refused("honor")) {
        callback.onFailure(PushStandIn.REFUSED, "register refused");
      } else {
        callback.onSuccess(PushStandIn.token(app, "honor"));
      }
    });
  }

  public void deletePushToken(HonorPushCallback<Void> callback) {
    final Context app = context;
    PushStandIn.later(() -> {
      if (app == null) {
        callback.onFailure(8002001, "not initialized");
        return;
      }
      PushStandIn.deleteToken(app, "honor");
      callback.onSuccess(null);
    });
  }
}
