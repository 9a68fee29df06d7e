/*
 * Runnable that, when motion end is allowed, places an open-app overlay over the reward view,
 * binds it with the view's click listener, pauses the video and reports audio on to the listener.
 * It does nothing once the view has been clicked or while canCloseReward is true. Exceptions are
 * only logged at debug level.
 */
package com.milavex.sdk.base.reward;

import android.content.Context;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.OpenAppView;
import com.milavex.sdk.core.ViewActivityResolver;

class RewardInteractionTask implements Runnable {
    final RewardBaseView rewardBaseView;
    public RewardInteractionTask(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void run() {
        if (rewardBaseView.clicked) {
            AdLog.debug("RewardBase appOpenRunnable run");
            return;
        }
        try {
            if (rewardBaseView.canCloseReward()) {
                AdLog.debug("RewardBase skip OpenAppView because auto-open countdown is showing");
                return;
            }
            if (rewardBaseView.allowMotionEnd) {
                // The Activity context is preferred for the overlay, and the view's own context is
                // the fallback when none resolves.
                Context activity = ViewActivityResolver.getActivityContext(rewardBaseView);
                if (activity == null) {
                    activity = rewardBaseView.getContext();
                }
                rewardBaseView.openAppView = new OpenAppView(activity);
                rewardBaseView.addView(rewardBaseView.openAppView);
                rewardBaseView.openAppView.bind(rewardBaseView.adUnit, RewardBaseView.getClickListener(rewardBaseView));
                rewardBaseView.pauseVideo();
                if (rewardBaseView.rewardEnabled && rewardBaseView.rewardListener != null) {
                    rewardBaseView.rewardListener.onAudioChanged(true);
                }
            }
        } catch (Exception e) {
            AdLog.debug("RewardBase OpenAppView Exception " + e.getMessage());
        }
    }
}
