/*
 * Forwards the privacy dialog's button clicks to the reward view's click handling and ignores its
 * close and show events.
 */
package com.milavex.sdk.base.reward;

import com.milavex.sdk.base.view.PrivacyDialog;

class PrivacyButtonListener implements PrivacyDialog.ClickListener {
    final RewardBaseView rewardBaseView;

    @Override
    public void onCloseClick() {
    }

    @Override
    public void onShowSuccess() {
    }

    public PrivacyButtonListener(RewardBaseView video2rewardBase) {
        this.rewardBaseView = video2rewardBase;
    }

    @Override
    public void onButtonClick(String str) {
        // String concatenation turns a null label into "null" before passing it on.
        this.rewardBaseView.handleClick("" + str);
    }
}
