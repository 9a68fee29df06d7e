/*
 * Holds the MultiRewardContainer that VerticalSegmentPager notifies, through scrollToIndexOf,
 * whenever its selected page changes.
 */
package com.milavex.sdk.base.reward;

class RewardPageSelectListener implements VerticalSegmentPager.OnPageSelectedListener {
    final MultiRewardContainer rewardView;

    public RewardPageSelectListener(MultiRewardContainer rewardView) {
        this.rewardView = rewardView;
    }
}
