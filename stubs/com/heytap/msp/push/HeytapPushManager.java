/* Stand-in for OPPO Heytap Push's HeytapPushManager (not served by any registry); see standin.PushStandIn. */
package com.heytap.msp.push;

import android.content.Context;
import com.heytap.msp.push.callback.ICallBackResultService;
import standin.PushStandIn;

public class HeytapPushManager {
  private static Context context;
  private static ICallBackResultService callback;
  private static String appKey;

  public static void init(Context ctx, boolean debug) {
    context = ctx.getApplicationContext();
  }

  public static boolean isSupportPush(Context ctx) {
    return PushStandIn.supported("oppo");
  }

  public static void register(Context ctx, String key, String secret, ICallBackResultService result) {
    Context app = ctx.getApplicationContext();
    callback = result;
    appKey = key;
    PushStandIn.later(() -> {
      if (!PushStandIn.supported("oppo")) {
        result.onRegister(-2, null, app.getPackageName(), key);
      } else if (PushStandIn.refused("oppo") || secret == null || secret.isEmpty()) {
        result.onRegister(14, null, app.getPackageName(), key);
      } else {
        result.onRegister(0, PushStandIn.token(app, "oppo"), app.getPackageName(), key);
      }
    });
  }

  public static void unRegister() {
    Context app = context;
    ICallBackResultService result = callback;
    if (app == null) return;
    PushStandIn.deleteToken(app, "oppo");
    if (result != null) PushStandIn.later(() -> result.onUnRegister(0, app.getPackageName(), appKey));
  }
}
