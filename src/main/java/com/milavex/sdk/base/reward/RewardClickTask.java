/*
 * Scheduler callback that carries one reward click's arguments and replays them on the view when
 * it fires, whatever exception it receives. Unless the click is marked skipped, it then reports
 * the click action under the unit's uuid, but only when a unit exists. It also tells the view
 * onRewardClicked, always after the click itself has been invoked.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.core.ActionReporter;
import com.milavex.sdk.core.TaskScheduler;

import java.util.HashMap;

class RewardClickTask extends TaskScheduler.Callback {
    final String action;
    final MilavexAdUnit adUnit;
    final int index;
    final HashMap params;
    final boolean isSkipped;
    final RewardBaseView rewardView;

    public RewardClickTask(RewardBaseView rewardBaseView, String str, MilavexAdUnit milavexAdUnit, int i, HashMap hashMap, boolean z) {
        this.rewardView = rewardBaseView;
        this.action = str;
        this.adUnit = milavexAdUnit;
        this.index = i;
        this.params = hashMap;
        this.isSkipped = z;
    }

    @Override // com.milavex.sdk.core.TaskScheduler.Callback
    public void callback(Exception e) {
        RewardBaseView.invokeClick(this.rewardView, this.action, this.adUnit, this.index, this.params);
        if (!this.isSkipped && this.adUnit != null) {
            ActionReporter.report(this.adUnit.getUuid(), "action.reward.video.click");
        }
        if (!this.isSkipped) {
            this.rewardView.onRewardClicked();
        }
    }
}
