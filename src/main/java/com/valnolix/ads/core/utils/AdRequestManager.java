/*
 * Tracks one ad load at a time and reports its outcome to the ApiExpressAdLoadListener set by
 * startLoad. startLoad installs a fresh model and session on an AdLoadDispatcher and passes the
 * request through SdkInitializer. The fetch timeout, main-looper message 100, is armed later by
 * FetchTimeoutScheduler. onLoadResult validates the parsed response, builds one loader per
 * supported ad and starts them. The timedOut and callbackEnabled flags and the registry's closed
 * flag decide whether a result, the timeout, or neither reaches the listener.
 */
package com.valnolix.ads.core.utils;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.HandlerCallback;
import com.valnolix.ads.common.utils.HostHandler;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.common.utils.LooperHandlerBuilder;
import com.valnolix.ads.common.utils.AdRequestUtils;
import com.valnolix.ads.common.utils.SdkInitializer;
import com.valnolix.ads.core.AdRequest2;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.controller.AdController;
import com.valnolix.ads.core.controller.AdLoaderRegistry;
import com.valnolix.ads.core.controller.AdRequestScheduler;
import com.valnolix.ads.core.controller.ApiExpressAdvertLoader;
import com.valnolix.ads.core.controller.PrivacyReadyEnqueue;
import com.valnolix.ads.core.interfaces.ApiExpressAdLoadListener;
import com.valnolix.ads.core.interstitial.api.InterstitialAdLoader;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.AdResponseParser;
import com.valnolix.ads.core.reward.api.RewardAdLoader;
import com.valnolix.ads.core.splash.api.SplashPresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class AdRequestManager implements HandlerCallback {
    /**
     * Replaced on each startLoad; every use checks it for null, so a missing listener only
     * silences callbacks.
     */
    public ApiExpressAdLoadListener loadListener;
    /**
     * Main-looper handler; in this code it carries the fetch timeout message 100, and
     * removeTimeout empties it completely.
     */
    public final HostHandler handler;
    public final AdController metrics;
    public final AdLoadDispatcher state;
    /**
     * While true, timeout message 100 is ignored; startLoad and clear reset it to false.
     */
    public volatile boolean callbackEnabled;
    /**
     * Set when the timeout fires; from then on onLoadResult returns at once until startLoad or
     * clear resets it.
     */
    public volatile boolean timedOut;
    /**
     * Holds the loaders built from a result; its closed flag, read and written under its lock,
     * makes onLoadResult destroy new loaders instead of storing them.
     */
    public final AdLoaderRegistry cache;
    public final AdRequest2 context;

    public AdRequestManager(AdRequest2 context, AdController metrics, AdLoaderRegistry cache) {
        this.context = context;
        this.metrics = metrics;
        // The dispatcher runs on the request's own handler, not the main-looper one, and shares
        // the metrics object.
        this.state = new AdLoadDispatcher(context.getHandler(), metrics);
        this.handler = new LooperHandlerBuilder(Looper.getMainLooper(), this).build();
        this.cache = cache;
    }

    /**
     * Resets both flags and reopens the registry before installing a new model and session, so
     * leftovers of an earlier load cannot block this one. The timeout is not armed here;
     * FetchTimeoutScheduler arms it only once LoadCompleteTask runs with this model still current.
     */
    public final void startLoad(ApiExpressAdLoadListener listener) {
        this.loadListener = listener;
        this.callbackEnabled = false;
        this.timedOut = false;
        AdLoaderRegistry registry = this.cache;
        if (registry != null) {
            // Reopening under the same lock that onLoadResult uses means results of this load are
            // stored, unless the registry is closed again first.
            synchronized (registry.lock) {
                registry.closed = false;
            }
        }
        if (this.state != null) {
            RequestManagerHolder session = new RequestManagerHolder(this);
            ValnoLixAdSlot slot = this.context.slot;
            FetchTimeoutScheduler fetchTimeout = new FetchTimeoutScheduler(this);
            AdLoadDispatcher dispatcher = this.state;
            dispatcher.listenerHolder = session;
            // Replacing currentModel is what makes work still holding the previous load's model
            // stale.
            dispatcher.currentModel = new AdResponseParser(slot);
            AdResponseParser item = dispatcher.currentModel;
            if (dispatcher.controller != null) {
                // load_start is recorded only when the dispatcher has a controller; otherwise the
                // load proceeds untimed.
                dispatcher.controller.timestamps.put("load_start", System.currentTimeMillis());
                AdLog.debug("开始加载广告");
            }
            if (dispatcher.scheduler != null) {
                LoadCompleteTask request = new LoadCompleteTask(dispatcher, item, fetchTimeout);
                AdRequestScheduler scheduler = dispatcher.scheduler;
                // The incremented generation is captured with the model and completion task; clear
                // also increments it, so the captured value then no longer matches.
                int generation = scheduler.generation.incrementAndGet();
                SdkInitializer.init(ValnoLixAdSdk.getAppContext(), new PrivacyReadyEnqueue(scheduler, generation, item, request));
            }
        }
    }

    /**
     * Removes every pending message and callback on the main-looper handler, not only message 100.
     */
    public final void removeTimeout() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Reports at most one error per result, or starts loaders on success. Every error path removes
     * the timeout so it cannot report a second error later; the success path returns with the
     * timeout still armed while the loaders fetch.
     */
    public final void onLoadResult(AdResponseParser result) {
        // The listener already got TIMEOUT, so a late result is dropped with no callback, no
        // loaders and no cleanup.
        if (this.timedOut) {
            return;
        }

        if (result == null) {
            if (this.loadListener != null) {
                this.loadListener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.PARSE_ERROR).build());
            }
            removeTimeout();
            return;
        }

        if (result.items == null || result.items.isEmpty()) {
            if (this.loadListener != null) {
                this.loadListener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.NO_FILL).build());
            }
            removeTimeout();
            return;
        }

        // Only the first item is checked for null and request id; later items are checked only for
        // null and adInfo while loaders are built.
        AdItem item = (AdItem) result.items.get(0);
        if (item == null) {
            if (this.loadListener != null) {
                this.loadListener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.PARSE_ERROR).build());
            }
            removeTimeout();
            return;
        }
        AdLog.debug("f: " + (item.requestId) + "; a: " + (this.context.requestId));

        // A null or empty request id skips the check; request id "r1" against item id "r2" fails
        // with S2S_REQUEST_ID_ERROR.
        if (!TextUtils.isEmpty(this.context.requestId) && !this.context.requestId.equals(item.requestId)) {
            if (this.loadListener != null) {
                this.loadListener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.S2S_REQUEST_ID_ERROR).build());
            }
            removeTimeout();
            return;
        }

        // With no registry the result is dropped: no callback is made and the timeout stays
        // pending.
        if (this.cache != null) {
            if (this.context != null) {
                ArrayList<ApiExpressAdvertLoader> loaders = new ArrayList<>(result.items.size());

                for (int position = 0; position < result.items.size(); position++) {
                    AdItem ad = (AdItem) result.items.get(position);
                    ValnoLixAdSlot slot = this.context.slot;
                    ApiExpressAdvertLoader loader = null;

                    if (ad != null && ad.adInfo != null) {
                        int adType = ad.adInfo.adType;
                        // Type 5 maps to SplashPresenter, 2 to InterstitialAdLoader and 18 to
                        // RewardAdLoader. Items of types 5, 7, 18 yield loaders at positions 0 and
                        // 2, since position is the index in result.items; type 7 is only logged.
                        if (5 == adType) {
                            loader = new SplashPresenter(ad, position, slot);
                        }  else if (2 == adType) {
                            loader = new InterstitialAdLoader(ad, position, slot);
                        }  else if (18 == adType) {
                            loader = new RewardAdLoader(ad, position, slot);
                        } else {
                            AdLog.error("un support ad type " + ad.adInfo.adType);
                        }
                    } else {
                        AdLog.error("invalid ad data");
                    }

                    if (loader != null) {
                        loader.navigationCallback = null;
                        loaders.add(loader);
                    }
                }

                boolean isCached;
                // Checking closed and storing under one lock keeps a close from slipping in
                // between the two steps.
                synchronized (this.cache.lock) {
                    if (this.cache.closed) {
                        isCached = true;
                    } else {
                        this.cache.loaders = loaders;
                        isCached = false;
                    }
                }

                // isCached is true exactly when the registry was closed; the new loaders are then
                // destroyed and never started.
                if (!isCached) {
                    this.cache.setAd(item);
                    ApiExpressAdLoadListener listener = this.loadListener;
                    // The loaders started are whatever the registry returns, not the local list
                    // directly.
                    List<ApiExpressAdvertLoader> loaderList = this.cache.getLoaders();
                    AdController mLoadCallback = this.metrics;
                    if (mLoadCallback != null) {
                        mLoadCallback.timestamps.put("fetch_start", System.currentTimeMillis());
                        AdLog.debug("开始提取广告");
                    }

                    // An empty list means every item was unsupported or invalid and is reported as
                    // NO_FILL. Otherwise the method returns with the timeout armed, leaving the
                    // outcome to the loaders' own callbacks or the timeout.
                    if (loaderList != null && !loaderList.isEmpty()) {
                        for (int i = 0; i < loaderList.size(); i++) {
                            if (loaderList.get(i) != null) {
                                loaderList.get(i).loadAd(this.context, listener);
                            }
                        }
                        return;
                    }
                    if (listener != null) {
                        listener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.NO_FILL).build());
                    }
                    removeTimeout();
                    return;
                }
                // On a closed registry the built loaders are destroyed and the list cleared; the
                // listener gets no callback, and the timeout is then removed.
                if (loaders.size() > 0) {
                    for (ApiExpressAdvertLoader item1 : loaders) {
                        if (item1 != null) {
                            item1.destroy();
                        }
                    }
                    loaders.clear();
                }
            }
            removeTimeout();
        }
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only message 100 counts, and only while callbackEnabled is false; any other message is
        // ignored.
        if (msg.what == 100 && !this.callbackEnabled) {
            // Set before reporting, so a result that arrives during or after this handling is
            // discarded by onLoadResult.
            this.timedOut = true;
            AdLog.debug("has timeout! do not listen ad callback!");
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
            }
            // The listener gets TIMEOUT. Event 13 is then reported with the current model's token,
            // empty when there is none, plus the slot id unless JsonUtils.isNullString rejects it.
            if (this.loadListener != null) {
                this.loadListener.onAdError(new AdError.Builder().fromAdErrorCode(AdErrorCode.TIMEOUT).build());
            }
            if (this.state != null) {
                AdLog.debug(new StringBuilder("report fetch time out ").append(this.state.currentModel != null ? this.state.currentModel.token : "").toString());
                String token = this.state.currentModel != null ? this.state.currentModel.token : "";
                ValnoLixAdSlot slot = this.context.slot;
                HashMap<String, String> extras = new HashMap<>();
                if (slot != null) {
                    String slotId = slot.getSlotId();
                    if (!JsonUtils.isNullString(slotId)) {
                        extras.put("slotId", slotId);
                    }
                }
                AdRequestUtils.sendIfNetworkConnected(13, token, extras);
            }
        }
    }

    /**
     * Invalidates the in-flight request. With currentModel null and the session gone, pending
     * LoadCompleteTask runs and LoadMessageHandler runs for older results do nothing. this.handler
     * is not touched, so an armed timeout stays pending.
     */
    public final void clear() {
        if (this.state != null) {
            AdLog.debug("AdRequestManager clear, remove pending messages. current=" + this.state.currentModel + ", listener=" + this.state.listenerHolder);
            if (this.state.scheduler != null) {
                AdRequestScheduler requestController = this.state.scheduler;
                // The new value no longer matches the generation startLoad captured for its
                // PrivacyReadyEnqueue.
                requestController.generation.incrementAndGet();
            }
            if (this.state.handler != null) {
                this.state.handler.removeCallbacksAndMessages(null);
            }
            this.state.listenerHolder = null;
            if (this.state.currentModel != null) {
                // The old model's list is emptied before the reference is dropped, so any other
                // holder of that model sees no items.
                this.state.currentModel.items.clear();
            }
            this.state.currentModel = null;
        }
        // Resetting both flags lets the next load deliver results and honour its own timeout.
        this.callbackEnabled = false;
        this.timedOut = false;
    }
}
