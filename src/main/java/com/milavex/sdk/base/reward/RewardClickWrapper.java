/*
 * Click listener for the reward view. When the open-app overlay is showing, a tap restarts the
 * countdown, hides the overlay and reports audio off to the listener. Every tap then goes to
 * handleClick with an empty label.
 */
package com.milavex.sdk.base.reward;

import android.view.View;

class RewardClickWrapper implements View.OnClickListener {
    final RewardBaseView rewardBaseView;

    public RewardClickWrapper(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void onClick(View view) {
        if (rewardBaseView.openAppView != null && rewardBaseView.openAppView.getVisibility() == View.VISIBLE) {
            RewardBaseView.startCountdown(rewardBaseView);
            rewardBaseView.openAppView.setVisibility(View.GONE);
            if (rewardBaseView.rewardEnabled &&rewardBaseView.rewardListener != null) {
                rewardBaseView.rewardListener.onAudioChanged(false);
            }
        }
        rewardBaseView.handleClick("");
    }
}
