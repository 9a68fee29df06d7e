/*
 * Scheduler callback that closes the reward by running the listener's onClose before destroying
 * the ad unit. Both calls share one try block, so a throwable from onClose is logged and leaves
 * the unit undestroyed.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.TaskScheduler;

class RewardCloseTask extends TaskScheduler.Callback {
    final RewardBaseView rewardBaseView;

    public RewardCloseTask(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void callback(Exception e) {
        try {
            if (rewardBaseView.rewardListener != null) {
                rewardBaseView.rewardListener.onClose();
            }
            if (rewardBaseView.adUnit != null) {
                rewardBaseView.adUnit.destroy();
            }
        } catch (Throwable e2) {
            AdLog.error("RewardBase close error ", e2);
        }
    }
}
