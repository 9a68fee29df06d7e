/*
 * Forwards reward-video playback events for the host task's owner to AdShowController. Play and
 * resume both report a reward show, close sends a close action and may close the ad activity, and
 * completion closes the ads.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.activity.AdActivity;

class RewardVideoListener implements AdPlayListener {
  public RewardVideoListener(AdShowTask sloth) {
    this.host = sloth;
  }
  
  public void onVideoPlay() {
    AdShowController.reportRewardShow(this.host.owner);
  }
  
  public void onVideoResume() {
    AdShowController.reportRewardShow(this.host.owner);
  }
  
  public void onVideoClose() {
    AdShowController.sendAction(this.host.owner, "action.reward.video.close");
    if (AdShowController.getHostListener(this.host.owner) != null)
      ((AdActivity)AdShowController.getActivityListener( this.host.owner)).closeAd(); 
  }
  
  public void onVideoComplete() {
    AdShowController.closeAds(this.host.owner);
  }
  
  final AdShowTask host;
}
