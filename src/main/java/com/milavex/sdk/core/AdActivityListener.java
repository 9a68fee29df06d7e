/*
 * Relays playback events from the ad screen to its AdShowController through the controller's
 * static helpers. Show and click both lead to a reward-show report, and completion closes the ads.
 * Close broadcasts a reward-video close action, then closes the ad activity when a sound image
 * exists.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.activity.AdActivity;

class AdActivityListener implements AdPlayListener {

    final AdShowController owner;

    public AdActivityListener(AdShowController controller) {
        owner = controller;
    }

    @Override
    public void onAdShow() {
        AdShowController.reportRewardShow(owner);
    }

    @Override
    public void onAdClick() {
        AdShowController.reportRewardShow(owner);
    }

    @Override
    public void onAdClose() {
        AdLog.info("-------InterstitialBase: setupView onAdClose ");
        AdShowController controller = owner;
        AdShowController.sendActionFor(controller, "action.reward.video.close");
        // The activity is cast to AdActivity only inside this check, so closeAd runs only while
        // the controller holds a sound image.
        if (AdShowController.getSoundImage(controller) != null) {
            ((AdActivity) AdShowController.getActivity(controller)).closeAd();
        }
    }

    @Override
    public void onAdComplete() {
        AdShowController.closeAds(owner);
    }
}
