/* Stand-in for vivo Push's PushClient (not served by any registry); see standin.PushStandIn. */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import com.vivo.push.listener.IPushQueryActionListener;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import standin.PushStandIn;

public class PushClient {
  private static PushClient instance;
  private final Context context;
  private PushConfig config;
  private boolean turnedOn;

  private PushClient(Context context) {
    this.context = context.getApplicationContext();
  }

  public static synchronized PushClient getInstance(Context context) {
    if (instance == null) instance = new PushClient(context);
    return instance;
  }

  public void initialize(PushConfig config) {
    this.config = config;
  }

  public boolean isSupport() {
    return PushStandIn.supported("vivo");
  }

  /** Turns push on; a success also sends the regId to the app's receiver. */
  public void turnOnPush(IPushActionListener listener) {
    PushStandIn.later(() -> {
      int state = state();
      if (state == 0) {
        turnedOn = true;
        Intent intent = new Intent(OpenClientPushMessageReceiver.ACTION).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra("regId", PushStandIn.token(context, "vivo")));
      }
      listener.onStateChanged(state);
    });
  }

  public void turnOffPush(IPushActionListener listener) {
    PushStandIn.later(() -> {
      turnedOn = false;
      listener.onStateChanged(0);
    });
  }

  public void getRegId(IPushQueryActionListener listener) {
    PushStandIn.later(() -> {
      if (turnedOn && state() == 0) {
        listener.onSuccess(PushStandIn.token(context, "vivo"));
      } else {
        listener.onFail(turnedOn ? state() : 101);
      }
    });
  }

  private int state() {
    if (config == null || !config.isAgreePrivacyStatement()) return 102;
    if (!PushStandIn.supported("vivo")) return 101;
    return PushStandIn.refused("vivo") ? PushStandIn.REFUSED : 0;
  }
}
