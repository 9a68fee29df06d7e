/* Stand-in for Xiaomi MiPush's MiPushClient (not served by any registry); see standin.PushStandIn. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import java.util.Collections;
import java.util.List;
import standin.PushStandIn;

public class MiPushClient {
  public static final String COMMAND_REGISTER = "register";
  public static final String COMMAND_UNREGISTER = "unregister";

  /** Registers; the result reaches the app's PushMessageReceiver as a broadcast. */
  public static void registerPush(Context context, String appId, String appKey) {
    Context app = context.getApplicationContext();
    PushStandIn.later(() -> {
      long code = !PushStandIn.supported("xiaomi") ? 70000001L
          : PushStandIn.refused("xiaomi") ? PushStandIn.REFUSED : 0L;
      List<String> args = code == 0L ? Collections.singletonList(PushStandIn.token(app, "xiaomi"))
          : Collections.<String>emptyList();
      send(app, new MiPushCommandMessage(COMMAND_REGISTER, code, args));
    });
  }

  public static void unregisterPush(Context context) {
    Context app = context.getApplicationContext();
    PushStandIn.deleteToken(app, "xiaomi");
    PushStandIn.later(() -> send(app, new MiPushCommandMessage(COMMAND_UNREGISTER, 0L, Collections.<String>emptyList())));
  }

  private static void send(Context app, MiPushCommandMessage message) {
    app.sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app.getPackageName()).putExtra("command", message));
  }
}
