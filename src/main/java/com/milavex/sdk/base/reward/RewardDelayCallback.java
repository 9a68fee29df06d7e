/*
 * Runs after a delay and, while the reward view's activity is alive and the unit has not yet sent
 * its media callback, reports a "delay_s" event with reward parameters and then sends the show
 * report to the media.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.DefaultAdSessionManager;
import com.milavex.sdk.core.ThreadUtils;
import com.milavex.sdk.core.ViewActivityResolver;

class RewardDelayCallback extends ThreadUtils.TaskCallback {

    final RewardVideoController controller;

    public RewardDelayCallback(RewardVideoController controller) {
        this.controller = controller;
    }

    @Override
    public void callback(Exception exception) {
        // A null unit still lets the media report run, but the "delay_s" event below also needs a
        // unit and a session manager.
        if (ViewActivityResolver.isActivityAlive(RewardVideoController.getRewardView(controller)) && (RewardVideoController.getAdUnit(controller) == null || !RewardVideoController.getAdUnit(controller).showToMediaCallBack)) {
            if (controller.getSessionManager() != null && RewardVideoController.getAdUnit(controller) != null) {
                ((DefaultAdSessionManager) controller.getSessionManager()).reportEventWithParams(RewardVideoController.getAdUnit(controller), "delay_s", RewardVideoController.buildRewardParams(controller, RewardVideoController.getAdUnit(controller)));
            }
            RewardVideoController.reportShowToMedia(controller); // 延迟上报媒体回调
        }
    }
}
