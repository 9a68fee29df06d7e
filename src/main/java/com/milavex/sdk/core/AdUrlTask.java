/*
 * Task callback that, unless it was cancelled, tells AdConfig that the URL task for its host has
 * finished.
 */
package com.milavex.sdk.core;

class AdUrlTask extends ThreadUtils.TaskCallback{
	final AdConfig host;

	public AdUrlTask(AdConfig host) {
		this.host = host;
	}

	@Override
	public void callback(Exception e) {
		if(!isCancelled()) {
			AdConfig.onUrlTaskDone(host);
		}
	}
}
