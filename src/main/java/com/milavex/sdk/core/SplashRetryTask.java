/*
 * Timer task run repeatedly after a deeplink is launched, counting its runs in a shared
 * one-element counter. While the process stays in the foreground the counter grows. Past 40 a
 * browser fallback may open, and past 100 the task stops and reports the deeplink as failed. Once
 * the process is in the background, the deeplink is reported as a success. The ending paths call
 * cancelTimer with the timer, this task and the next runnable.
 */
package com.milavex.sdk.core;

import android.content.Context;

import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.Timer;
import java.util.TimerTask;

class SplashRetryTask extends TimerTask {
	final Context context;
	final boolean allowSystemH5;
	final int[] counter;
	final AdUnitFilter holder;
	final MilavexAdUnit unit;
	final boolean[] shownFlags;
	final boolean h5Mode;
	final Timer timer;
	final Runnable next;

	public SplashRetryTask(Context context, boolean allowSystemH5, int[] counter, AdUnitFilter holder, MilavexAdUnit unit, boolean[] shownFlags, boolean h5Mode, Timer timer, Runnable next) {
		this.context = context;
		this.allowSystemH5 = allowSystemH5;
		this.counter = counter;
		this.holder = holder;
		this.unit = unit;
		this.shownFlags = shownFlags;
		this.h5Mode = h5Mode;
		this.timer = timer;
		this.next = next;
	}

	@Override // java.util.TimerTask, java.lang.Runnable
	public void run() {
		try {
			boolean isForeground = DeeplinkHandler.isProcessForeground(this.context);
			int dpH5 = AdSdkConfig.getInstance().getDpH5();
			// A dpH5 of 2 turns off the browser fallback. A dpH5 of 1, or h5Mode, opens it in
			// systemH5 mode; otherwise it opens with an empty mode.
			if (this.allowSystemH5 && dpH5 != 2) {
				// For example, with the counter at 41 and no fallback shown yet, this run reports
				// failure once and opens the browser. The fallbackShown flag stops a second
				// opening.
				if (this.counter[0] > 40 && !DeeplinkHandler.isFallbackShown()) {
					DeeplinkHandler.reportFailOnce(this.holder, this.unit, this.shownFlags);
					DeeplinkHandler.openBrowser(this.context, this.unit, this.h5Mode || dpH5 == 1 ? "systemH5" : "");
					DeeplinkHandler.setFallbackShown(true);
					// Outside h5Mode, the task keeps polling after opening the browser, so a later
					// move to the background can still report success.
					if (this.h5Mode) {
						DeeplinkHandler.cancelTimer(this.timer, this, this.next);
						return;
					}
				}
			}
			// After more than 100 runs, being in the background counts as success. Being in the
			// foreground counts as failure, with one last systemH5 attempt in h5Mode if no
			// fallback has been shown.
			if (this.counter[0] > 100) {
				if (!isForeground) {
					DeeplinkHandler.onDeeplinkSuccess(this.holder, this.unit);
				} else {
					DeeplinkHandler.reportFailOnce(this.holder, this.unit, this.shownFlags);
					if (this.allowSystemH5 && dpH5 != 2 && this.h5Mode && !DeeplinkHandler.isFallbackShown()) {
						DeeplinkHandler.openBrowser(this.context, this.unit, "systemH5");
						DeeplinkHandler.setFallbackShown(true);
					}
				}
				DeeplinkHandler.cancelTimer(this.timer, this, this.next);
				return;
			}
			// The counter is a shared array, so each increment carries over to the next run of
			// this task.
			int[] counts = this.counter;
			counts[0] = counts[0] + 1;
			if (isForeground) {
				return;
			}
			// The opening flag keeps this path from reporting deeplink success more than once.
			if (!DeeplinkHandler.isDeeplinkOpening()) {
				DeeplinkHandler.setDeeplinkOpening(true);
				DeeplinkHandler.onDeeplinkSuccess(this.holder, this.unit);
			}
			DeeplinkHandler.cancelTimer(this.timer, this, this.next);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
