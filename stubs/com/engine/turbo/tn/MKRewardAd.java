/*
 * Stand-in for the Turbo ad SDK's MKRewardAd (not served by any registry). Ads are not rebuilt: an
 * ad "loads" once the SDK is started, and show() plays it through the listener in a real rewarded
 * ad's order (play start, reward, play end, close). System property standin.turbo.fill=false makes
 * loads fail with no fill.
 */
package com.engine.turbo.tn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.engine.turbo.TurboAd;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class MKRewardAd {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private final String placementId;
  private final String requestId = UUID.randomUUID().toString();
  private RewardAdListener listener = new RewardAdListener();
  private ATAdInfo cached;

  public MKRewardAd(String placementId) {
    this.placementId = placementId;
  }

  public void setAdListener(RewardAdListener listener) {
    this.listener = listener;
  }

  public void load() {
    MAIN.post(() -> {
      if (!TurboAd.isStarted() || "false".equalsIgnoreCase(System.getProperty("standin.turbo.fill"))) {
        String code = TurboAd.isStarted() ? "4001" : "2001";
        String message = TurboAd.isStarted() ? "no fill" : "sdk not started";
        listener.onRewardedVideoAdFailed(new AdError(code, message));
        listener.onRewardAdLoadError(new MKError(code, message), placementId);
        return;
      }
      cached = new ATAdInfo(UUID.randomUUID().toString(), requestId, placementId);
      listener.onRewardedVideoAdLoaded();
      listener.onRewardAdLoadSuccess(placementId);
    });
  }

  public boolean isAdReady() {
    return cached != null;
  }

  public List<ATAdInfo> checkValidAdCaches() {
    return cached == null ? Collections.<ATAdInfo>emptyList() : Collections.singletonList(cached);
  }

  public void show(Activity activity) {
    ATAdInfo info = cached;
    cached = null;
    if (info == null) {
      MAIN.post(() -> listener.onRewardAdPlayError(new MKError("3001", "ad not ready"), placementId));
      return;
    }
    MAIN.post(() -> {
      listener.onRewardAdPlayStart();
      listener.onRewardedVideoAdPlayStart(info);
    });
    MAIN.post(() -> {
      listener.onRewardSuccess();
      listener.onReward(info);
      listener.onRewardAdPlayEnd();
    });
    MAIN.post(() -> {
      listener.onRewardAdClosed();
      listener.onRewardedVideoAdClosed(info);
    });
  }
}
