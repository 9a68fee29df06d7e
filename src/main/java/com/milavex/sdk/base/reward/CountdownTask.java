/*
 * Timer task that lowers the reward's open-app time by one on each run while playback is not
 * automatic. When that time reaches zero or below, it stops the countdown and marks a reward
 * pending, so a value of 3 ends after three such runs. Exceptions are swallowed.
 */
package com.milavex.sdk.base.reward;

import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final RewardBaseView rewardBaseView;

    public CountdownTask(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void run() {
        try {
            boolean z;
            if (rewardBaseView.rewardEnabled && rewardBaseView.rewardListener != null) {
                z = rewardBaseView.rewardListener.shouldAutoPlay();
            } else {
                z = rewardBaseView.autoPlay;
            }
            if (!z) {
                rewardBaseView.adUnit.rewardOpenAppTime -= 1;
            }
            if (rewardBaseView.adUnit.rewardOpenAppTime <= 0) {
                rewardBaseView.cancelCountdown();
                RewardBaseView.setPendingReward(rewardBaseView, true);
            }
        } catch (Exception unused) {
        }
    }
}
