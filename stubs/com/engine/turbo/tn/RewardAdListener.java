/* Stand-in for the Turbo ad SDK's RewardAdListener (not served by any registry): every callback is optional. */
package com.engine.turbo.tn;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public class RewardAdListener {
  public void onRewardAdLoadSuccess(String placementId) {}
  public void onRewardAdLoadError(MKError error, String placementId) {}
  public void onRewardAdPlayStart() {}
  public void onRewardAdPlayError(MKError error, String placementId) {}
  public void onRewardAdClicked() {}
  public void onRewardAdPlayEnd() {}
  public void onRewardAdClosed() {}
  public void onRewardSuccess() {}
  public void onRewardedVideoAdLoaded() {}
  public void onRewardedVideoAdPlayStart(ATAdInfo info) {}
  public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo info) {}
  public void onRewardedVideoAdClosed(ATAdInfo info) {}
  public void onReward(ATAdInfo info) {}
  public void onRewardedVideoAdFailed(AdError error) {}
}
