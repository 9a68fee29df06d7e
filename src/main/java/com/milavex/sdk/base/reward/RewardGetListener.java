/*
 * Grants the reward once per controller: sets the ready flag, dispatches the reward action and
 * reports "reward_get_succ" when a session manager and unit exist.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.RewardCallback;

class RewardGetListener implements RewardCallback {

    final RewardVideoController controller;

    public RewardGetListener(RewardVideoController controller) {
        this.controller = controller;
    }
    
    public void onReward() {
        if (RewardVideoController.isRewardReady(controller)) {
            // 奖励只发放一次
            return;
        }
        // The flag is set before dispatching, so a call made during the dispatch returns early.
        RewardVideoController.setRewardReady(controller, true);
        RewardVideoController.dispatchAction(controller, "action.reward.video.get");
        if (controller.getSessionManager() != null && RewardVideoController.getAdUnit(controller) != null) {
            controller.getSessionManager().reportEvent(RewardVideoController.getAdUnit(controller), "reward_get_succ");
        }
    }
}
