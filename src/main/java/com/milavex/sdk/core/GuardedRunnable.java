/*
 * Wraps an action so it runs only while the owner still holds the same Handler and MediaPlayer
 * instances given to this wrapper.
 */
package com.milavex.sdk.core;

import android.media.MediaPlayer;
import android.os.Handler;

class GuardedRunnable implements Runnable {
	final AdHostRef owner;
	final Handler handler;
	final MediaPlayer player;
	final Runnable action;

	public GuardedRunnable(AdHostRef owner, Handler handler, MediaPlayer player, Runnable action) {
		this.owner = owner;
		this.handler = handler;
		this.player = player;
		this.action = action;
	}

	@Override
	public void run() {
		// Both checks compare references. If either object has been replaced or cleared, the
		// action is skipped without any notice.
		if (this.owner.mainHandler == this.handler && this.owner.mediaPlayer == this.player) {
			this.action.run();
		}
	}
}
