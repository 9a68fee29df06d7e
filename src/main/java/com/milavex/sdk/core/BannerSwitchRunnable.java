/*
 * Switches a banner to the given ad unit: it attaches and shows the unit on the owner's container,
 * then refreshes that container.
 */
package com.milavex.sdk.core;

import android.util.Log;

import com.milavex.sdk.base.models.MilavexAdUnit;

class BannerSwitchRunnable implements Runnable {
	
	final BannerSwitchRunnable2 manager;
	
	final MilavexAdUnit unit;
	
	public BannerSwitchRunnable(BannerSwitchRunnable2 owner, MilavexAdUnit unit) {
		this.manager = owner;
		this.unit = unit;
	}
	
	@Override
	public void run() {
		try {
			// Bails out when the container is no longer valid, so a stale switch does nothing.
			if (!SplashView.isContainerValid(this.manager.manager)) {
				
				AdLog.info("BannerAdManager switchRunnable UI - 容器无效，跳过切换");
				return;
			}
			SplashView.attachUnit(this.manager.manager, this.unit);
			
			SplashView.showUnit(this.manager.manager, this.unit);
			this.manager.manager.refresh();
			return;
		} catch (Exception e) {
			// Exceptions are reported and logged, not rethrown, so none escapes run().
			CrashReporter.report(e);
			AdLog.debug("switchRunnable = " + Log.getStackTraceString(e));
		}
	}
}
