/*
 * Android CountDownTimer that relays each tick and the finish to the listener of a CountDownTimer2
 * owner. Each event first checks the owner's stopped flag and skips a null listener.
 */
package com.milavex.sdk.core;

import android.os.CountDownTimer;

class CountdownTicker extends CountDownTimer {
	final CountDownTimer2 owner;

	public CountdownTicker(CountDownTimer2 owner, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.owner = owner;
	}

	@Override
	public void onFinish() {
		if (!CountDownTimer2.isStopped(this.owner) && CountDownTimer2.getListener(this.owner) != null) {
			CountDownTimer2.getListener(this.owner).onFinish();
		}
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (!CountDownTimer2.isStopped(this.owner)) {
			// The remaining time is saved on the owner before the listener reads it back. The
			// listener therefore gets the value just stored.
			CountDownTimer2.setRemaining(this.owner, millisUntilFinished);
			if (CountDownTimer2.getListener(this.owner) != null) {
				CountDownTimer2.getListener(this.owner).onTick(CountDownTimer2.getRemaining(this.owner));
			}
		}
	}
}
