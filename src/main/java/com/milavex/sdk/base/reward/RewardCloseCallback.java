/*
 * Runs the delayed close from MultiRewardContainer.closeWithAdCheck: closes the reward video, then
 * releases the container's ad.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.ThreadUtils;

class RewardCloseCallback extends ThreadUtils.TaskCallback {

    final MultiRewardContainer container;

    public RewardCloseCallback(MultiRewardContainer container) {
        this.container = container;
    }

    @Override
    public void callback(Exception exception) {
        // Runs the same steps even when an exception is passed in.
        MultiRewardContainer.closeRewardVideoOf(container);
        MultiRewardContainer.releaseAdOf(container);
    }
}
