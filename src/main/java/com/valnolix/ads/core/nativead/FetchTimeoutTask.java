/*
 * Arms the fetch timeout for one native load: if the load it was built for is still the
 * controller's current one and the slot gives a positive fetch time, it posts message 100 after
 * that delay.
 */
package com.valnolix.ads.core.nativead;

import com.valnolix.ads.core.modle.AdResponseParser;

public final class FetchTimeoutTask implements Runnable {
	public final AdResponseParser result;
	public final NativeAdLoadController loader;

	public FetchTimeoutTask(NativeAdLoadController loader, AdResponseParser result) {
		this.loader = loader;
		this.result = result;
	}

	@Override
	public void run() {
		if (result == loader.currentResult) {
			int fetchTimeout = loader.request.slot != null ? loader.request.slot.getFetchTime() : 0;
			if (fetchTimeout > 0 && loader.handler != null) {
				loader.handler.sendEmptyMessageDelayed(100, fetchTimeout);
			}
		}
	}
}
