/*
 * Handles the skip button. Before any click, and unless skipTotalTime is 100, it shows the
 * container's skip intercept. Otherwise, including when adUnit is null, it passes the current page
 * view, or the container itself when there is none, to handleSkip.
 */
package com.milavex.sdk.base.reward;

import android.view.View;

class SkipClickListener implements View.OnClickListener {
    final MultiRewardContainer rewardView;

    public SkipClickListener(MultiRewardContainer rewardView) {
        this.rewardView = rewardView;
    }

    @Override
    public void onClick(View view) {
        if (!rewardView.clicked && rewardView.adUnit != null && rewardView.adUnit.skipTotalTime != 100) {
            MultiRewardContainer.showSkipInterceptOf(rewardView, true);
        } else {
            RewardBaseView current = MultiRewardContainer.getCurrentView(rewardView) != null ? MultiRewardContainer.getCurrentView(rewardView) : rewardView;
            rewardView.handleSkip(current);
        }
    }
}
