/* Stand-in for the Turbo ad SDK's entry point TurboAd (not served by any registry); see tn.MKRewardAd. */
package com.engine.turbo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.engine.turbo.tn.MKRewardAd;

public class TurboAd {
  public interface TurboInitCallback {
    void onFailed(String message);

    void onSuccess();
  }

  private static volatile boolean started;
  private static String channel = "";

  public static void setAppChannel(String appChannel) {
    channel = appChannel == null ? "" : appChannel;
  }

  /** Starts the SDK; an app id that is blank or not of digits and letters fails. */
  public static void startWithAppId(Context context, String appId, TurboInitCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (appId == null || !appId.matches("[A-Za-z0-9_]+")) {
        callback.onFailed("invalid appId");
        return;
      }
      started = true;
      callback.onSuccess();
    });
  }

  public static boolean isStarted() {
    return started;
  }

  public static MKRewardAd createRewardAd(Activity activity, String placementId, String userId, String sessionId) {
    return new MKRewardAd(placementId);
  }
}
