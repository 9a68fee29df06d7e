/*
 * Callback that shows the owner page's reward view when invoked, whatever exception argument it
 * receives.
 */
package com.milavex.sdk.core;

class InterstitialShowCallback extends ThreadUtils.Callback {
        final RewardVideoPage owner;

        public InterstitialShowCallback(RewardVideoPage rewardVideoPage) {
            this.owner = rewardVideoPage;
        }

        @Override // com.milavex.sdk.core.ThreadUtils.Callback
        public void callback(Exception exc) {
            RewardVideoPage.getRewardView(this.owner).show();
        }
    }
