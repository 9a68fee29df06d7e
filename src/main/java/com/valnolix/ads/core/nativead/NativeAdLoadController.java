/*
 * Runs one native ad load on the main looper and turns its outcome into at most one listener
 * callback. Messages 301 (success) and 302 (failure) carry an AdResponseParser, and any whose
 * result is not currentResult is dropped as stale; message 100 is the fetch timeout armed by
 * FetchTimeoutTask. The success, failure and timeout paths race on the inherited loadDone
 * compare-and-set latch, so only the first one reports. release detaches the listener, bumps the
 * scheduler's generation and clears pending messages.
 */
package com.valnolix.ads.core.nativead;

import android.os.Looper;
import android.os.Message;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.AdRequestUtils;
import com.valnolix.ads.common.utils.HandlerCallback;
import com.valnolix.ads.common.utils.HostHandler;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.common.utils.LooperHandlerBuilder;
import com.valnolix.ads.core.AdRequest2;
import com.valnolix.ads.core.BaseAdLoader;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.controller.AdRequestScheduler;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.AdResponseParser;
import com.valnolix.ads.core.nativead.convert.NativeAdConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class NativeAdLoadController extends BaseAdLoader implements HandlerCallback {

	public final HostHandler handler;
	public final AdRequestScheduler loadController;

	public ValnoLixNativeAdLoadListener loadListener;
	public AdResponseParser currentResult;

	/**
	 * Set when the timeout message is handled, after which deliverSuccess and deliverFailure
	 * return; NativeAdLoader resets it before each load.
	 */
	public volatile boolean timedOut = false;

	public NativeAdLoadController(AdRequest2 request) {
		super(request);
		// The handler runs on the main looper, so handleMessage and the listener callbacks it
		// makes run on the main thread; the same handler is given to the scheduler.
		this.handler = new LooperHandlerBuilder(Looper.getMainLooper(), this).build();
		this.loadController = new AdRequestScheduler(request.getContext(), handler);
	}

	@Override
	public void handleMessage(Message msg) {
		AdResponseParser result;

		switch (msg.what) {
			case 301:
				result = msg.obj instanceof AdResponseParser ? (AdResponseParser) msg.obj : null;
				// Results are matched by identity against currentResult, so a late message from an
				// earlier or released load is dropped.
				if (result != this.currentResult) {
					AdLog.debug("drop stale MSG_LOAD_SUCCESS");
					return;
				}
				// A success with no items is handled as a failure, which gives the result's error
				// or NO_FILL.
				if (result == null || result.items == null || result.items.isEmpty()) {
					deliverFailure(result);
				} else {
					deliverSuccess(result);
				}
				break;
			case 302:
				result = msg.obj instanceof AdResponseParser ? (AdResponseParser) msg.obj : null;
				if (result != this.currentResult) {
					AdLog.debug("drop stale MSG_LOAD_FAIL");
					return;
				}
				deliverFailure(result);
				break;
			case 100:
				// Removing pending 100 messages drops any duplicate timeout still queued.
				timedOut = true;
				if (this.handler != null) {
					this.handler.removeMessages(100);
				}
				AdLog.debug("load native advert outTime");

				// Only the first of success, failure and timeout passes this latch; a timeout
				// reports TIMEOUT and, when a current result exists, sends report 13 with its
				// token and the slot id if that id is non-empty.
				if (loadDone.compareAndSet(false, true)) {
					final AdErrorCode errorCode = AdErrorCode.TIMEOUT;
					if (loadListener != null) {
						loadListener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
					}

					if (currentResult != null) {
						AdLog.debug("report fetch time out " + currentResult.token);
						String token = currentResult.token;
						ValnoLixAdSlot slot = this.request.slot;
						HashMap params = new HashMap<>();
						if (slot != null) {
							String slotId = slot.getSlotId();
							if (!JsonUtils.isEmpty(slotId)) {
								params.put("slotId", slotId);
							}
						}
						AdRequestUtils.sendIfNetworkConnected(13, token, params);
					}
				}
				break;
		}
	}

	public void deliverSuccess(AdResponseParser result) {
		// Returns if the load already timed out or already reported; otherwise it cancels the
		// timeout and then reports NO_FILL for a null result, or wraps each item in a new
		// NativeAdImpl, which preloads assets and may build a video player.
		if (timedOut || !loadDone.compareAndSet(false, true)) {
			return;
		}
		if (this.handler != null) {
			this.handler.removeMessages(100);
		}
		if (result == null) {
			final AdErrorCode errorCode = AdErrorCode.NO_FILL;
			if (loadListener != null) {
				loadListener.onAdLoadFail(new AdError.Builder().fromAdErrorCode(errorCode).build());
			}
		} else {
			AdLog.debug("call back onLoadedSuccess");
			ArrayList<ValnoLixNativeAdData> adResults = new ArrayList<>(result.items.size());
			Iterator<AdItem> it = result.items.iterator();
			while (it.hasNext()) {
				AdItem adResult = it.next();

				NativeAdConverter builder = new NativeAdConverter();
				ValnoLixNativeAdData adData = new NativeAdImpl(adResult);
				adResults.add(adData);
			}
			if (this.loadListener != null)
				this.loadListener.onAdLoadSuccess(adResults);
		}
	}

	public void deliverFailure(AdResponseParser result) {
		if (timedOut || !loadDone.compareAndSet(false, true)) {
			return;
		}
		AdLog.debug("load advert fail");
		if (this.handler != null) {
			this.handler.removeMessages(100);
		}
		if (this.loadListener != null) {
			// The result's own error is preferred; NO_FILL is the fallback when there is no result
			// or no error.
			AdError error = result != null ? result.error : null;
			if (error == null) {
				final AdErrorCode errorCode = AdErrorCode.NO_FILL;
				error = new AdError.Builder().fromAdErrorCode(errorCode).build();
			}
			AdLog.debug("onLoadedFail " + error.getMessage() + " index = " + error.getCode());
			this.loadListener.onAdLoadFail(error);
		}
	}

	@Override
	public void release() {
		this.loadListener = null;
		if (this.loadController != null) {
			this.loadController.generation.incrementAndGet();
		}
		if (this.currentResult != null) {
			if (this.currentResult.items != null) {
				this.currentResult.items.clear();
			}
			this.currentResult = null;
		}

		if (this.handler != null) {
			this.handler.removeCallbacksAndMessages(null);
		}
	}
}
