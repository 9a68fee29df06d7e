/*
 * Bridges ad runtime callbacks to a MilavexBannerSource. Each of the three callbacks runs only
 * when the owner has a listener: it sends a report built from the owner's request data and prices,
 * then forwards to one listener method.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.common.RuntimeAdBridge;

class AdEventListener implements RuntimeAdBridge.AdEventListener {
	final MilavexBannerSource owner;

	@Override
	public void onAdShow() {
		// The listener check gates both the report and the forwarded call, so with no listener
		// nothing is reported either.
		if (MilavexBannerSource.getListener(owner) != null) {
			AdReportData reportData = MilavexBannerSource.getRequest(owner);
			double price = owner.getSourcePrice();
			// Only this report passes the ad unit; the other two callbacks pass null in that
			// position.
			AdReporter.reportClickEventNoMap("click", reportData,price,owner.ratePrice,owner.biddingEnabled,owner.lastPrice,MilavexBannerSource.getAdUnit(owner));
			MilavexBannerSource.getListener(owner).onClick(owner);
		}
	}

	@Override
	public void onAdClick() {
		if (MilavexBannerSource.getListener(owner) != null) {
			AdReportData reportData = MilavexBannerSource.getRequest(owner);
			double price = owner.getSourcePrice();
			AdReporter.reportClickEventNoMap("close", reportData,price,owner.ratePrice,owner.biddingEnabled,owner.lastPrice,null);
			MilavexBannerSource.getListener(owner).onClose();
		}
	}

	public AdEventListener(MilavexBannerSource owner) {
		this.owner = owner;
	}

	@Override
	public void onAdClose2() {
		if (MilavexBannerSource.getListener(owner) != null) {
			AdReportData reportData = MilavexBannerSource.getRequest(owner);
			double price = owner.getSourcePrice();
			AdReporter.reportClickEventNoMap("show", reportData,price,owner.ratePrice,owner.biddingEnabled,owner.lastPrice,null);
			MilavexBannerSource.getListener(owner).onShow(owner);
		}
	}
}
