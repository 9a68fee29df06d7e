/*
 * Public entry point for native ads. init wraps the slot in a NativeAdLoadController, and loadAd
 * starts a normal fetch. getBidToken and loadBidAd serve bidding, where the bid's adm is parsed
 * locally instead of being fetched. Both load paths reset the controller's loadDone latch and
 * timedOut flag first, so each load can report once.
 */
package com.valnolix.ads.core.nativead;

import android.content.Context;

import com.valnolix.ads.common.utils.SdkInitializer;
import com.valnolix.ads.core.AdRequest2;
import com.valnolix.ads.core.BaseAdSlotLoader;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.bidding.BiddingException;
import com.valnolix.ads.core.bidding.BiddingParser;
import com.valnolix.ads.core.controller.PrivacyReadyEnqueue;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdResponseParser;

public final class NativeAdLoader extends BaseAdSlotLoader {

	@Override
	public void init(Context context, ValnoLixAdSlot adSlot) {
		this.loader = new NativeAdLoadController(new AdRequest2(context, adSlot));
		this.initialized = true;
	}

	public String getBidToken() {
		if (initialized && !released && loader != null) {
			return ((NativeAdLoadController) loader).getBidToken();
		}
		return null;
	}

	/**
	 * Fails with UNKNOWN before init or after release, and returns silently when there is no
	 * controller.
	 */
	public void loadBidAd(String adm, ValnoLixNativeAdLoadListener listener) {
		if (!initialized || released) {
			if (listener != null) {
				final AdErrorCode errorCode = AdErrorCode.UNKNOWN;
				listener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
			}
			return;
		}
		if (loader == null) {
			return;
		}
		NativeAdLoadController controller = (NativeAdLoadController) loader;
		controller.loadListener = listener;
		controller.loadDone.set(false);
		controller.timedOut = false;

		// A bid is accepted only while biddingDelay is positive; it is zeroed after every parse
		// attempt, so each positive value allows one adm.
		if (controller.biddingDelay <= 0) {
			if (listener != null && controller.loadDone.compareAndSet(false, true)) {
				final AdErrorCode errorCode = AdErrorCode.BIDDING_NOT_READY;
				listener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
			}
			return;
		}

		try {
			// The parsed result becomes currentResult and is delivered synchronously on the
			// caller's thread; no fetch timeout is armed on this path, and an empty item list
			// fails with BIDDING_ADM_PARSE_ERROR.
			AdResponseParser result = controller.currentResult = BiddingParser.parse(adm, controller.request.slot);
			controller.biddingDelay = 0;

			if (result.items != null && !result.items.isEmpty()) {
				controller.deliverSuccess(controller.currentResult);
			} else if (listener != null && controller.loadDone.compareAndSet(false, true)) {
				final AdErrorCode errorCode = AdErrorCode.BIDDING_ADM_PARSE_ERROR;
				listener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
			}
		} catch (BiddingException e) {
			controller.biddingDelay = 0;

			if (listener != null && controller.loadDone.compareAndSet(false, true)) {
				// The parser's own error code is passed through.
				final AdErrorCode errorCode = e.code;
				listener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
			}
		}
	}

	/**
	 * Does nothing when init has not run, so the listener is never called.
	 */
	public void loadAd(final ValnoLixNativeAdLoadListener listener) {
		if (loader != null) {
			NativeAdLoadController controller = (NativeAdLoadController) loader;
			// release must run before the new currentResult is set, because it clears
			// currentResult; it leaves loadDone alone, hence the resets that follow.
			controller.release();
			controller.timedOut = false;
			controller.loadDone.set(false);
			// This fresh, empty result is the identity token for the load: result messages and
			// FetchTimeoutTask compare against it.
			controller.currentResult = new AdResponseParser(controller.request.slot);
			controller.loadListener = listener;
			if (controller.loadController != null) {
				FetchTimeoutTask fetchTimeoutTask = new FetchTimeoutTask(controller, controller.currentResult);
				// release has already bumped the generation once; this second increment gives the
				// value handed to PrivacyReadyEnqueue for this load.
				int generation = controller.loadController.generation.incrementAndGet();

				SdkInitializer.init(ValnoLixAdSdk.getAppContext(), new PrivacyReadyEnqueue(
						controller.loadController, generation, controller.currentResult, fetchTimeoutTask
				));
			}
		}
	}
}
