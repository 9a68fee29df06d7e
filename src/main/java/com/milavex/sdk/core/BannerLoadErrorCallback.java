/*
 * Task callback that passes a banner load error, captured when it is built, to the owner's
 * listener. It ignores the exception handed to callback.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;

class BannerLoadErrorCallback extends ThreadUtils.TaskCallback {
	final BannerAdCoordinator owner;
	final AdError error;

	public BannerLoadErrorCallback(BannerAdCoordinator owner, AdError error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void callback(Exception e) {
		BannerAdCoordinator.getListener(this.owner).onBannerAdLoadError(this.error);
	}
}
