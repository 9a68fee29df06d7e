/*
 * Relays playback events from a reward ad to the listener attached to the owning
 * MilaVexRewardSource, sending an analytics report through AdReportUtil along the way. Every
 * callback reads the listener afresh through the static getters and checks it for null before
 * calling it. The reports carry the owner's rate, ratePrice, won and priority values, so those
 * should be set on the source before the ad shows. The forwarded listener receives the owner
 * itself for click and show, and no arguments for the other events.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;

class AdEventListener2 implements RewardAdListener2 {
    public AdEventListener2(MilaVexRewardSource source) {
        owner = source;
    }
    
    @Override
    public void onAdClick() {
        // Click, show and close are reported only when a listener is attached; the reward,
        // video-complete and error callbacks below report even when no listener is set.
        if (MilaVexRewardSource.getListener(owner) != null) {
            AdReportUtil.reportClickEventNoMap("click", MilaVexRewardSource.getRequest(owner), 
                owner.getRate(), owner.ratePrice, owner.won, owner.priority, MilaVexRewardSource.getAdUnit(owner));
            MilaVexRewardSource.getListener(owner).onAdClick(owner);
        }

    }
    
    @Override
    public void onAdShow() {
        if (MilaVexRewardSource.getListener(owner) != null) {
            // The ad unit goes to ThreadPools.onAdShown only when present, and the show report
            // passes null in its last slot rather than the ad unit.
            if (MilaVexRewardSource.getAdUnit(owner) != null) {
                ThreadPools.onAdShown(MilaVexRewardSource.getAdUnit(owner));
            }
            AdReportUtil.reportClickEventNoMap("show", MilaVexRewardSource.getRequest(owner),
                owner.getRate(), owner.ratePrice, owner.won, owner.priority, null);
            MilaVexRewardSource.getListener(owner).onAdShow(owner);
        }
    }

    @Override
    public void onRewardVerify() {
        AdReportUtil.reportClickEventNoMap("reward_get_succ", MilaVexRewardSource.getRequest(owner),
            owner.getRate(), owner.ratePrice, owner.won, owner.priority, null);
        if (MilaVexRewardSource.getListener(owner) != null) {
            MilaVexRewardSource.getListener(owner).onRewardVerify();
        }
    }

    @Override
    public void onRewardShow() {
        if (MilaVexRewardSource.getListener(owner) != null) {
            MilaVexRewardSource.getListener(owner).onRewardShow();
        }
    }
    
    @Override
    public void onVideoComplete() {
        AdReportUtil.reportClickEventNoMap("video_play_end", MilaVexRewardSource.getRequest(owner), 
            owner.getRate(), owner.ratePrice, owner.won, owner.priority, null);
        if (MilaVexRewardSource.getListener(owner) != null) {
            MilaVexRewardSource.getListener(owner).onVideoComplete();
        }
    }

    @Override
    public void onAdError(int code, String message) {
        // The incoming code and message are not forwarded; both the report and the listener
        // receive the fixed ERROR_AD_PLAY code and message.
        AdReportUtil.reportErrorWithMessage("play", MilaVexRewardSource.getRequest(owner),
            AdError.ERROR_AD_PLAY.getErrorCode(), AdError.ERROR_AD_PLAY.getMessage());
        if (MilaVexRewardSource.getListener(owner) != null) {
            MilaVexRewardSource.getListener(owner).onAdShowError(AdError.ERROR_AD_PLAY);
        }
    }

    @Override
    public void onAdClose() {
        if (MilaVexRewardSource.getListener(owner) != null) {
            AdReportUtil.reportClickEventNoMap("close", MilaVexRewardSource.getRequest(owner),
                owner.getRate(), owner.ratePrice, owner.won, owner.priority, null);
            MilaVexRewardSource.getListener(owner).onAdClose();
        }
    }

    /**
     * Assigned once in the constructor; every value the callbacks report or forward is read from
     * this source.
     */
    final MilaVexRewardSource owner;
}
