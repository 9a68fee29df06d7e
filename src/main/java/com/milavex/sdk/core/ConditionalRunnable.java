/*
 * When run, stops the captured PlaybackState unless it reports itself prepared by then.
 */
package com.milavex.sdk.core;

class ConditionalRunnable implements Runnable {
	final PlaybackState target;

	public ConditionalRunnable(PlaybackState target) {
		this.target = target;
	}

	@Override
	public void run() {
		if (!PlaybackState.isPrepared(target)) {
			target.stop();
		}
	}
}
