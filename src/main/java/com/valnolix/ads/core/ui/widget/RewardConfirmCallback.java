/*
 * Handles the two buttons of the reward ad's second confirmation. Claiming hides the confirmation;
 * rejecting clears pauseVideoForSecondConfirm and runs the configured reject action.
 */
package com.valnolix.ads.core.ui.widget;

public final class RewardConfirmCallback implements SecondConfirmLayout.ActionCallback {
    public final RewardAdLayout layout;

    public RewardConfirmCallback(RewardAdLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void clickGetReward() {
        this.layout.hideSecondConfirm();
    }

    @Override
    public final void clickReject() {
        // The flag is cleared even when no reject action is configured.
        this.layout.pauseVideoForSecondConfirm = false;
        if (this.layout.adConfig.rejectAction != null) {
            this.layout.adConfig.rejectAction.onReject();
        }
    }
}
