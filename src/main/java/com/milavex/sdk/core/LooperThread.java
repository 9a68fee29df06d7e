/*
 * Once the thread's looper is ready, passes a Handler bound to that looper to
 * TaskHelper.setOverrideHandler, so this happens only after start().
 */
package com.milavex.sdk.core;

import android.os.Handler;
import android.os.HandlerThread;

class LooperThread extends HandlerThread {

	public LooperThread(String name) {
		super(name);
	}

	@Override
	public void onLooperPrepared() {
		super.onLooperPrepared();
		TaskHelper.setOverrideHandler(new Handler(getLooper()));
	}
}
