/*
 * Adapts a task completion into onRewardAdLoadCached on the given listener and ignores the
 * exception argument; the listener must be non-null when the callback fires.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.RewardAdListener;

class RewardCachedCallback extends ThreadUtils.TaskCallback {
	final RewardAdListener listener;

	public RewardCachedCallback(RewardAdCoordinator coordinator, RewardAdListener listener) {
		this.listener = listener;
	}

	@Override
	public void callback(final Exception e) {
		listener.onRewardAdLoadCached();
	}
}
