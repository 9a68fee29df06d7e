/*
 * Thread task whose callback reports a reward ad load success to the listener given at
 * construction, ignoring the exception argument.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.RewardAdListener;

class RewardLoadSuccessTask extends ThreadUtils.TaskCallback {
    final RewardAdListener listener;

    public RewardLoadSuccessTask(RewardAdCoordinator coordinator, RewardAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void callback(Exception e) {
        this.listener.onRewardAdLoadSuccess();
    }
}
