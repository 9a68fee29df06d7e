/*
 * Runnable that starts the RewardOneView's reward countdown when it runs, so the start can be
 * posted or scheduled.
 */
package com.milavex.sdk.base.reward;

class RewardOneUpdater implements Runnable {
    final RewardOneView rewardOneView;

    public RewardOneUpdater(RewardOneView rewardOneView) {
        this.rewardOneView = rewardOneView;
    }

    @Override
    public void run() {
        rewardOneView.startRewardCountdown();
    }
}
