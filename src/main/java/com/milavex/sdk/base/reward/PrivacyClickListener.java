/*
 * Runnable that wires the reward view's privacy line to a PrivacyButtonListener and then asks the
 * ad config, when present, to show its download dialog. Any throwable is logged rather than
 * allowed to escape.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.PrivacyLineHelper;

class PrivacyClickListener implements Runnable {

    final RewardBaseView rewardBaseView;
    public PrivacyClickListener(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void run() {
        try {
            PrivacyLineHelper.setup(rewardBaseView, rewardBaseView.adConfig, rewardBaseView.adUnit, new PrivacyButtonListener(rewardBaseView));
            if (rewardBaseView.adConfig != null) {
                rewardBaseView.adConfig.showDownloadDialog();
            }
        } catch (Throwable e) {
            AdLog.error("RewardBase showDialog error: ", e);
        }
    }
}
