/*
 * Loads one ad slot's bid response and turns it into an AdResponse for an AdLoadListener. The
 * response comes either straight from the ad server or through AdLoadCacheStrategy, whose network
 * fetch is requestAd. loadAd builds the request JSON and starts the fetch. handleResponse parses
 * the body, syncs the request id, updates the on-disk caches and notifies the listener. The stored
 * adResponse is then read by reportExposure, reportFallbackUrls and reportClick, which expand its
 * monitor URLs and queue them with TrackReportQueue or ClickTrackReporter. A request controller's
 * timeout stops listener callbacks while responses are still kept for the cache, and
 * reportCallback sends a separate reward verification request.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.entity.ValidityResponse;
import com.zenvero.qualarel.mob.ad.cache.AdCacheSelector;
import com.zenvero.qualarel.mob.ad.cache.AdLoadCacheStrategy;
import com.zenvero.qualarel.util.DeviceUtils;

import logging.DebugLog2;
import logging.ErrorLogger;

import adcache.CachedAd;

import listener.AdListener;

import http.HttpTask;

import config.AdConfig;

import ad.cache.AdCacheDatabase;
import ad.cache.AdSlotStrategyDatabase;

import qualarel.support.ActivityUtils;
import qualarel.support.SafeRunnables;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * An instance serves one slot request; adResponse, requestId and the timing fields change as
 * loading and reporting run, and the reporting methods do nothing useful until a load has stored
 * adResponse.
 */
public class AdLoader {

    public final MilavexSource uploadTrackProxy;
    /**
     * Starts as the caller's id and is replaced by the id found in a parsed response through
     * updateRequestId.
     */
    public String requestId;
    public final String spaceId;
    /**
     * Key for the local caches; equals spaceId except for sized feed requests, as derived in the
     * constructor.
     */
    public final String cacheKey;
    public final BidRequestEntity.SpaceScene spaceScene;
    public final int adWidth;
    public final int adHeight;
    public final AdLoadRequestController requestController;
    public final Random random;
    /**
     * Weak so an Activity passed in can be collected; every use re-reads it and treats a cleared
     * reference as a destroyed context.
     */
    public WeakReference<Context> contextRef;
    public LogDataProxy logDataProxy;
    /**
     * Last parsed response; set in handleResponse before the success or error branches run, so it
     * can hold a response that had no ad.
     */
    public AdResponse adResponse;
    /**
     * Wall-clock time of the last reportExposure call, or 0 before any exposure; computeClickTime
     * spaces click sending from it.
     */
    public long exposureTime;
    /**
     * When positive, reportClick delays click tracking until this time instead of computing one
     * from the exposure time.
     */
    public long clickSendTime;
    /**
     * Both cache timestamps must be positive for isCacheHit; loadAd and non-cache responses reset
     * them to 0.
     */
    public long cacheStartTime = 0;
    public long cacheEndTime = 0;

    /**
     * Shared by all instances so exposure callbacks can reach the main thread when the context is
     * not an Activity.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The listener passed here only affects the cache key; load results go to the listener given
     * to loadAd.
     */
    public AdLoader(Context context,
                    String requestId,
                    String spaceId,
                    BidRequestEntity.SpaceScene spaceScene,
                    int adWidth,
                    int adHeight,
                    LogDataProxy logDataProxy,
                    AdListener adListener,
                    AdLoadRequestController requestController
    ) {
        this.random = new Random();
        this.contextRef = new WeakReference<>(context);
        this.requestId = requestId;
        this.spaceId = spaceId;
        String cacheKey = spaceId;
        try {
            // For a feeds request with a listener, example spaceId "s1" with 640 by 360 gives the
            // key "s1_640x360"; every other case keeps the plain spaceId.
            boolean resolvedFlag = (spaceScene == BidRequestEntity.SpaceScene.feeds && adListener != null);
            if (!TextUtils.isEmpty(spaceId) && spaceScene == BidRequestEntity.SpaceScene.feeds && resolvedFlag) {
                // Feed ads are cached separately for each requested size
                try {
                    cacheKey = spaceId + "_" + adWidth + "x" + adHeight;
                } catch (Throwable t) {
                    ErrorLogger.logException("AdCacheKeyUtil", t);
                }
            }
            // Guards against the composed key ending up empty, falling back to spaceId.
            if (TextUtils.isEmpty(cacheKey)) {
                cacheKey = spaceId;
            }
        } catch (Throwable t) {
            ErrorLogger.logException("AdDataModel", t);
        }
        this.cacheKey = cacheKey;
        this.spaceScene = spaceScene;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.logDataProxy = logDataProxy;
        new WeakReference<>(adListener);
        this.requestController = requestController;
        this.uploadTrackProxy = new MilavexSource();
    }

    /**
     * Reports code 60010 and stops if the context is gone or the request JSON cannot be built;
     * otherwise the request goes either straight to the network or through the cache strategy,
     * depending on AdConfig.cacheEnabled.
     */
    public final void loadAd(AdLoadListener adListener) {
        final AdLoadListener loadListener = adListener;
        Context context = this.contextRef.get();
        if (context == null) {
            notifyError(loadListener, 60010, "Context已销毁");
            return;
        }
        // Cleared so a hit from an earlier load is not counted as a cache hit for this one.
        this.cacheStartTime = 0;
        this.cacheEndTime = 0;
        String jsonString;
        try {
            BidRequestEntity.SpaceScene scene = this.spaceScene;
            // Only feed requests carry the slot size; other scenes send 0 by 0.
            jsonString = scene != BidRequestEntity.SpaceScene.feeds
                    ? AdRequestBuilder.buildRequest(context, this.requestId, this.spaceId, scene, 0, 0).toString()
                    : AdRequestBuilder.buildRequest(context, this.requestId, this.spaceId, scene, this.adWidth, this.adHeight).toString();
        } catch (Throwable e) {
            ErrorLogger.logException("AdDataModel", e);
            notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(60010));
            return;
        }
        final String requestJson = jsonString;
        // With caching off, the network response is handled with cacheEnabled false, so nothing is
        // saved locally.
        if (!AdConfig.cacheEnabled) {
            requestRemoteAd(adListener, false, requestJson);
            return;
        }
        try {
            // The strategy receives a fetcher wrapping the same request JSON, so its network path
            // sends the identical body.
            new AdLoadCacheStrategy(context, this.cacheKey).loadAd(buildFetcher(requestJson), new AdDataModelCallback(this, loadListener));
        } catch (Throwable th) {
            try {
                ErrorLogger.logException("AdDataModel", th);
                // If the cache path throws, the load still falls back to a direct network request,
                // this time with caching flagged on.
                requestRemoteAd(adListener, true, requestJson);
            } catch (Throwable fallbackT) {
                ErrorLogger.logException("AdDataModel", fallbackT);
                requestRemoteAd(adListener, true, requestJson);
            }
        }
    }

    /**
     * The cacheEnabled flag is not used for the request itself; it is handed through to
     * handleResponse to decide whether the body is saved.
     */
    public final void requestRemoteAd(AdLoadListener adListener, final boolean cacheEnabled, final String requestJson) {
        try {
            final AdLoadListener loadListener = adListener;
            Handler handler = HttpTask.handler;
            HttpTask.HttpRequest httpRequest = new HttpTask.HttpRequest("https://ads.example/adn/v2/getAd");
            // A null body is sent as an empty JSON object rather than failing.
            httpRequest.body = requestJson != null ? requestJson : "{}";
            httpRequest.successCallback = new HttpTask.SuccessCallback() {
                @Override
                public void onSuccess(String response) {
                    // Runs on HttpTask's callback thread; the body is tagged as a network
                    // response.
                    requestNetworkAd(loadListener, cacheEnabled, response);
                }
            };
            httpRequest.errorCallback = new HttpTask.ErrorCallback() {
                @Override
                public void onError(int i, String str) {
                    // Network failures take the same error reporting as other request errors.
                    onRequestFailed(loadListener, i, str);
                }
            };
            httpRequest.send();
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
            notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(60010));
        }
    }

    /**
     * Any exception raised while reporting the error still reaches the listener as code 60010.
     */
    public final void onRequestFailed(AdLoadListener adListener, int i, String str) {
        try {
            handleRequestError(adListener, i, str);
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
            notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(60010));
        }
    }

    /**
     * Nothing happens without a logDataProxy or after the controller has timed out; a missing
     * context reports 60010 through requireContext.
     */
    public final void handleRequestError(AdLoadListener adLoadListener, int i, String str) {
        try {
            if (logDataProxy != null) {
                AdLoadRequestController controller = requestController;
                if (controller == null || !controller.checkTimedOut()) {
                    Context applicationContext = requireContext(adLoadListener);
                    if (applicationContext != null) {
                        // The incoming code passes through only when it is 60014; every other
                        // code, for example an HTTP 500, is reported as 60001.
                        int errorCode = 60014;
                        if (i != 60014) {
                            String configTag = AdConfig.TAG;
                            errorCode = 60001;
                        }
                        String errorMessage = (String) AdErrorCodes.MESSAGES.get(errorCode);

                        // Timeout is checked a second time, so a timeout that fires during this
                        // method suppresses the log and the listener call.
                        if (shouldNotify()) {
                            ErrorLogger.logStatus(applicationContext, 2, -1, str);
                            JSONObject buildDefaultLog = logDataProxy.buildDefaultLog();
                            try {
                                buildDefaultLog.put("errMsg", str);
                            } catch (Throwable th) {
                                ErrorLogger.logException("LogDataProxy", th);
                            }
                            ErrorLogger.trackEvent(buildDefaultLog, 6, 1, 2, 0, applicationContext);
                            notifyError(adLoadListener, errorCode, errorMessage);
                        }
                        String logTag = DebugLog2.TAG;
                        DebugLog2.log("ad request error " + str);
                    }
                }
            }
        } catch (Throwable th2) {
            ErrorLogger.logException("AdDataModel", th2);
            if (shouldNotify()) {
                notifyError(adLoadListener, 60010, (String) AdErrorCodes.MESSAGES.get(60010));
            }
        }
    }

    /**
     * Entry for a network body; wraps handleResponse so an exception still reaches the listener as
     * code 60010.
     */
    public final void requestNetworkAd(AdLoadListener adListener, boolean z, String str) {
        try {
            handleResponse(str, adListener, AdCacheSelector.Source.NETWORK, z);
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
            notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(60010));
        }
    }

    /**
     * Central response handler for both network and cached bodies. It requires a logDataProxy;
     * without one it returns with no callback. A timed-out request only keeps or discards the
     * body. Otherwise the body is parsed and stored in adResponse, the request id is synced, and
     * exactly one of onSuccess or notifyError is chosen by the response code and whether an ad is
     * present.
     */
    public final void handleResponse(String str, AdLoadListener adListener, final AdCacheSelector.Source source, boolean cacheEnabled) {
        Integer noAdCode = 60001;
        Integer internalErrorCode = 60010;
        try {
            if (this.logDataProxy != null) {
                AdLoadRequestController controller = this.requestController;
                // After a timeout the listener is never called; a cached body is released so it is
                // not served again, and a network body is kept for a later load.
                if (controller != null && controller.checkTimedOut()) {
                    // The caller has given up; only keep the response for later use
                    if (AdConfig.cacheEnabled && !TextUtils.isEmpty(str)) {
                        if (source == AdCacheSelector.Source.CACHE) {
                            releaseCachedResponse(source, str);
                            return;
                        }
                        persistResponse(str);
                        return;
                    }
                } else {
                    final Context context = requireContext(adListener);
                    if (context != null) {
                        // A fresh network answer means this load was not served from cache.
                        if (source != AdCacheSelector.Source.CACHE) {
                            this.cacheStartTime = 0;
                            this.cacheEndTime = 0;
                        }
                        // An empty body counts as an internal error with code 60010, not as a
                        // no-ad result.
                        if (TextUtils.isEmpty(str)) {
                            if (shouldNotify()) {
                                ErrorLogger.trackEvent(this.logDataProxy.buildSimpleLog(), 6, 0, 0, 0, context);
                                ErrorLogger.logStatus(context, 2, -1, "Sample ad response is empty");
                                ErrorLogger.trackError(context, 6, 1, 2, AdErrorCodes.getMessage(60010));
                                notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(internalErrorCode));
                            }
                            String logTag = DebugLog2.TAG;
                            DebugLog2.log("ad request error " + ((String) AdErrorCodes.MESSAGES.get(internalErrorCode)));
                            return;
                        }
                        // Parsed before the cache steps so a cached body can have its settings
                        // replaced before the AdResponse is built.
                        final AdResponse2 parseBidResponse = AdResponseParser.parseBidResponse(str);
                        if (cacheEnabled) {
                            boolean cacheOn = AdConfig.cacheEnabled;
                            if (cacheOn) {
                                try {
                                    // Network bodies are also saved with CachedAd under the cache
                                    // key; caching failures are logged and do not stop delivery.
                                    if (source == AdCacheSelector.Source.NETWORK) {
                                        CachedAd.save(context, this.cacheKey, str);
                                    } else {
                                        // Cached bodies take the slot's current stored strategy,
                                        // when one exists, in place of the settings saved with
                                        // them.
                                        String slotKey = this.cacheKey;
                                        if (cacheOn && !TextUtils.isEmpty(slotKey)) {
                                            try {
                                                Context applicationContext = context.getApplicationContext();
                                                if (applicationContext != null) {
                                                    AdResponse2.AdSettings2 loadSlotStrategy = AdSlotStrategyDatabase.getInstance(applicationContext).loadSlotStrategy(slotKey);
                                                    if (loadSlotStrategy != null) {
                                                        parseBidResponse.settings = loadSlotStrategy;
                                                    }
                                                }
                                            } catch (Throwable th) {
                                                ErrorLogger.logException("AdSlotStrategyHelper", th);
                                            }
                                        }
                                    }
                                } catch (Throwable th) {
                                    ErrorLogger.logException("AdDataModel", th);
                                }
                            }
                        }
                        // Stored before the code checks, so later reporting and releaseCache see
                        // this response even if it carries an error.
                        this.adResponse = new AdResponse(context, parseBidResponse);
                        // Switches this loader and its log parameters to the server-assigned
                        // request id when it differs.
                        updateRequestId(AdDataUtil.getRequestId(this.adResponse.data));
                        ErrorLogger.trackEvent(this.logDataProxy.buildSimpleLog(), 6, 0, 0, 0, context);
                        // Code 0 means the server answered normally; hasAd then separates a filled
                        // slot from an empty one.
                        if (this.adResponse.getCode() == 0) {
                            if (AdDataUtil.hasAd(this.adResponse.data)) {
                                if (cacheEnabled) {
                                    // Persisting happens before onSuccess; a network body is
                                    // stored for reuse, a cached one is marked delivered.
                                    persistCache(context, AdDataUtil.getRequestId(this.adResponse.data), source, str);
                                }
                                ErrorLogger.logStatus(context, 2, 0, "Sample ad request success c_requestId = " + AdDataUtil.getRequestId(this.adResponse.data) + " sposId = " + this.spaceId + " adType = " + this.spaceScene + "aeCpm = " + AdDataUtil.getBidPrice(this.adResponse.data));
                                AdResponse response = this.adResponse;
                                // A listener exception is logged and does not turn the success
                                // into an error callback.
                                if (adListener != null) {
                                    try {
                                        adListener.onSuccess(response);
                                    } catch (Throwable th2) {
                                        ErrorLogger.logException("AdDataModel", th2);
                                    }
                                }
                                String logTag = DebugLog2.TAG;
                                DebugLog2.log("ad request success requestId: " + AdDataUtil.getRequestId(this.adResponse.data));
                            } else {
                                // A cached body without an ad is removed so it is not served
                                // again.
                                releaseCachedResponse(source, str);
                                if (shouldNotify()) {
                                    HashMap messages = AdErrorCodes.MESSAGES;
                                    ErrorLogger.trackError(context, 6, 1, 2, (String) messages.get(noAdCode));
                                    notifyError(adListener, 60001, (String) messages.get(noAdCode));
                                }
                                DebugLog2.log("ad request success but no ad");
                            }
                        } else {
                            // A cached body with an error code is removed for the same reason.
                            releaseCachedResponse(source, str);
                            if (shouldNotify()) {
                                AdResponse2 data = this.adResponse.data;
                                ErrorLogger.logStatus(context, 2, -1, (data == null ? null : data.message) + "");
                                // Code 1 is left out of error-code tracking but is still reported
                                // to the listener.
                                if (this.adResponse.getCode() != 1) {
                                    ErrorLogger.trackErrorCode(context, this.adResponse.getCode(), AdErrorCodes.getMessage(this.adResponse.getCode()));
                                }
                                // The server code is mapped to this SDK's error code, and the
                                // message comes from that mapped code.
                                int errorCode = AdErrorCodes.toAdErrorCode(this.adResponse.getCode());
                                notifyError(adListener, errorCode, (String) AdErrorCodes.MESSAGES.get(errorCode));
                            }
                            String logTag = DebugLog2.TAG;
                            DebugLog2.log("ad request error " + AdErrorCodes.getMessage(this.adResponse.getCode()));
                        }
                    }
                }
            }
        } catch (Throwable th5) {
            // On any unexpected failure a cached body is released and the listener gets 60010
            // unless the request timed out.
            ErrorLogger.logException("AdDataModel", th5);
            releaseCachedResponse(source, str);
            if (shouldNotify()) {
                notifyError(adListener, 60010, (String) AdErrorCodes.MESSAGES.get(internalErrorCode));
            }
        }
    }

    /**
     * True only when both cache timestamps are positive; reportExposure uses it to tag the
     * exposure log.
     */
    public final boolean isCacheHit() {
        return this.cacheStartTime > 0 && this.cacheEndTime > 0;
    }

    /**
     * Deletes a cached entry by the request id parsed from its body; a no-op for network bodies,
     * disabled caching, empty bodies or a lost context.
     */
    public final void releaseCachedResponse(final AdCacheSelector.Source source, final String str) {
        if (source == AdCacheSelector.Source.CACHE && AdConfig.cacheEnabled && !TextUtils.isEmpty(str)) {
            try {
                WeakReference<Context> weakReference = this.contextRef;
                Context context = weakReference != null ? weakReference.get() : null;
                if (context != null) {
                    AdCachePersistHelper.removeAdCache(context, AdDataUtil.getRequestId(AdResponseParser.parseBidResponse(str)));
                }
            } catch (Throwable th) {
                ErrorLogger.logException("AdDataModel", th);
            }
        }
    }

    /**
     * Removes the cached entry of the current response when it was not consumed; an empty request
     * id leaves the cache untouched.
     */
    public final void releaseCache(boolean consumed) {
        if (AdConfig.cacheEnabled && !consumed && this.adResponse != null) {
            try {
                WeakReference<Context> weakReference = this.contextRef;
                Context context = weakReference != null ? weakReference.get() : null;
                if (context != null) {
                    String cachedRequestId = AdDataUtil.getRequestId(this.adResponse.data);
                    if (!TextUtils.isEmpty(cachedRequestId)) {
                        AdCachePersistHelper.removeAdCache(context, cachedRequestId);
                    }
                }
            } catch (Throwable th) {
                ErrorLogger.logException("AdDataModel", th);
            }
        }
    }

    /**
     * Ignores empty ids and the current id, so the log parameter is written only on a real change.
     */
    public final void updateRequestId(String str) {
        if (TextUtils.isEmpty(str) || TextUtils.equals(str, this.requestId)) {
            return;
        }
        try {
            this.requestId = str;
            LogDataProxy logDataProxy = this.logDataProxy;
            if (logDataProxy != null) {
                logDataProxy.putParam("c_request_id", str);
            }
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
        }
    }

    /**
     * Returns the id the caller should use: the current id when the response has none or the same
     * one, otherwise the new id. The new id is pushed into the loader, or into the log proxy when
     * there is no loader. For example, current "a" and response "b" give "b" with c_request_id
     * updated. Any exception returns the unchanged current id.
     */
    public static String resolveRequestId(String currentRequestId, AdResponse response, AdLoader adLoader, LogDataProxy logDataProxy) {
        if (response == null || TextUtils.isEmpty(AdDataUtil.getRequestId(response.data))) {
            return currentRequestId;
        }
        String newRequestId = AdDataUtil.getRequestId(response.data);
        if (TextUtils.equals(newRequestId, currentRequestId)) {
            return currentRequestId;
        }
        try {
            if (adLoader != null) {
                adLoader.updateRequestId(newRequestId);
                return newRequestId;
            } else if (logDataProxy != null) {
                logDataProxy.putParam("c_request_id", newRequestId);
                return newRequestId;
            } else {
                return newRequestId;
            }
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
            return currentRequestId;
        }
    }

    /**
     * Network bodies are saved to the cache database; cached bodies are only marked as delivered,
     * both by request id, and an empty id skips both.
     */
    public final void persistCache(Context context, String adRequestId, AdCacheSelector.Source source, String str) {
        if (!AdConfig.cacheEnabled || TextUtils.isEmpty(adRequestId)) {
            return;
        }
        try {
            if (source == AdCacheSelector.Source.NETWORK) {
                final String key = this.cacheKey;
                final String c = this.requestId;
                if (AdConfig.cacheEnabled && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(str)) {
                    try {
                        final Context applicationContext = context.getApplicationContext();
                        if (applicationContext != null) {
                            // Uses this.requestId, which handleResponse has already replaced with
                            // the response's id; the write is asynchronous.
                            AdCacheDatabase.getInstance(applicationContext).saveEntryAsync(applicationContext, key, str, c, true);
                        }
                    } catch (Throwable th) {
                        ErrorLogger.logException("AdCachePersistHelper", th);
                    }
                }
            } else if (source == AdCacheSelector.Source.CACHE && AdConfig.cacheEnabled && !TextUtils.isEmpty(adRequestId)) {
                try {
                    final Context applicationContext2 = context.getApplicationContext();
                    if (applicationContext2 != null) {
                        // Marks the entry as used instead of deleting it; removal of a shown ad
                        // happens in reportExposure.
                        AdCacheDatabase.getInstance(applicationContext2).markDeliveredAsync(applicationContext2, adRequestId);
                    }
                } catch (Throwable th2) {
                    ErrorLogger.logException("AdCachePersistHelper", th2);
                }
            }
        } catch (Throwable th3) {
            ErrorLogger.logException("AdDataModel", th3);
        }
    }

    /**
     * Used on the timeout path to keep a late network body. It writes to two stores, and each
     * write has its own try, so a failure in one still lets the other save.
     */
    public final void persistResponse(String str) {
        try {
            WeakReference<Context> weakReference = this.contextRef;
            Context context = null;
            if (weakReference != null) {
                context = weakReference.get();
            }
            if (context != null && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(this.cacheKey)) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext != null) {
                    try {
                        AdCachePersistHelper.saveAdCache(applicationContext, this.cacheKey, str, this.requestId);
                    } catch (Throwable th) {
                        ErrorLogger.logException("AdDataModel", th);
                    }
                    try {
                        CachedAd.save(applicationContext, this.cacheKey, str);
                    } catch (Throwable th2) {
                        ErrorLogger.logException("AdDataModel", th2);
                    }
                }
            }
        } catch (Throwable th3) {
            ErrorLogger.logException("AdDataModel", th3);
        }
    }

    /**
     * Null listener is allowed; an exception thrown by the listener is logged and not passed to
     * the caller.
     */
    public static void notifyError(AdLoadListener loadListener, int i, String str) {
        if (loadListener == null) {
            return;
        }
        try {
            loadListener.onError(i, str);
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
        }
    }

    /**
     * Network fetch used by the cache strategy; success and error are forwarded as they are to the
     * strategy's callback, with no parsing here.
     */
    public static void requestAd(String requestBody, final AdLoadCacheStrategy.AdCallback callback) {
        Handler handler = HttpTask.handler;
        HttpTask.HttpRequest request = new HttpTask.HttpRequest("https://ads.example/adn/v2/getAd");
        request.body = requestBody == null ? "{}" : requestBody;
        request.successCallback = new HttpTask.SuccessCallback() {
            @Override
            public void onSuccess(String body) {
                callback.onSuccess(body);
            }
        };
        request.errorCallback = new HttpTask.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                callback.onError(code, message);
            }
        };
        request.send();
    }

    /**
     * True unless a controller exists and reports a timeout; all error paths check it before
     * calling the listener.
     */
    public final boolean shouldNotify() {
        AdLoadRequestController controller = this.requestController;
        return controller == null || !controller.checkTimedOut();
    }

    /**
     * Callers must stop on a null result; the listener has already been told code 60010.
     */
    public final Context requireContext(AdLoadListener adListener) {
        WeakReference<Context> weakReference = this.contextRef;
        Context context = weakReference != null ? weakReference.get() : null;
        if (context == null) {
            notifyError(adListener, 60010, "Context已销毁");
        }
        return context;
    }

    /**
     * nextInt(2001) gives 0 to 2000, so the result is 1000 to 3000 ms after the exposure time, or
     * after the given time if there was no exposure. For example, exposure at 10000 and a draw of
     * 500 give 11500.
     */
    public final long computeClickTime(long j) {
        long nextInt = this.random.nextInt(2001) + 1000L;
        long j2 = this.exposureTime;
        return (j2 > 0 ? j2 : j) + nextInt;
    }

    /**
     * Captures the request JSON so every retry by the cache strategy sends the same body.
     */
    public static AdLoadCacheStrategy.AdRequest2 buildFetcher(final String requestJson) {
        return new AdLoadCacheStrategy.AdRequest2() {
            @Override
            public void request(final AdLoadCacheStrategy.AdCallback callback) {
                requestAd(requestJson, callback);
            }
        };
    }

    /**
     * Records the exposure, removes the shown ad from the cache, and queues its view tracking URLs
     * with the given width and height. The callback is run on the main thread at most once: when
     * the first accepted own-host tracking task completes, or right away if there is nothing to
     * wait for. Does nothing without a context reference, log proxy or response.
     */
    public final void reportExposure(int width, int height, final Runnable callback) {
        if (this.contextRef != null && this.logDataProxy != null && this.adResponse != null) {
            // Set before any tracking so computeClickTime spaces clicks from this moment.
            this.exposureTime = System.currentTimeMillis();
            boolean cacheOn = AdConfig.cacheEnabled;
            ArrayList list = null;
            // A shown ad must not be served from cache again, so its entry is removed
            // asynchronously by request id.
            if (cacheOn && this.adResponse != null) {
                try {
                    WeakReference<Context> weakReference = this.contextRef;
                    Context context2 = null;
                    if (weakReference != null) {
                        context2 = weakReference.get();
                    }
                    if (context2 != null) {
                        String shownRequestId = AdDataUtil.getRequestId(this.adResponse.data);
                        if (!TextUtils.isEmpty(shownRequestId)) {
                            AdCacheDatabase.getInstance(context2).removeEntryAsync(context2, shownRequestId);
                        }
                    }
                } catch (Throwable th) {
                    ErrorLogger.logException("AdDataModel", th);
                }
            }
            final WeakReference<Context> reference = this.contextRef;
            final JSONObject buildDefaultLog;
            // Exposures served from cache carry "cache" in errMsg of the completion log.
            if (isCacheHit()) {
                buildDefaultLog = this.logDataProxy.buildDefaultLog();
                try {
                    buildDefaultLog.put("errMsg", "cache");
                } catch (Throwable th) {
                    ErrorLogger.logException("LogDataProxy", th);
                }
            } else {
                buildDefaultLog = this.logDataProxy.buildDefaultLog();
            }
            // Shared by every task holding this callback so the completion log and caller callback
            // run once, however many tasks finish.
            final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
            Runnable reportCompleted = new Runnable() {
                @Override
                public void run() {
                    postOnMain(reference, atomicBoolean, buildDefaultLog, callback);
                }
            };
            MilavexSource proxy = this.uploadTrackProxy;
            AdResponse response = this.adResponse;
            // With no response or no ad there is nothing to track, so completion runs at once.
            if (response == null) {
                proxy.getClass();
                try {
                    reportCompleted.run();
                } catch (Throwable th) {
                    ErrorLogger.logException("AdUploadTrackProxy", th);
                }
            } else {
                proxy.getClass();
                if (!AdDataUtil.hasAd(response.data)) {
                    try {
                        reportCompleted.run();
                    } catch (Throwable th) {
                        ErrorLogger.logException("AdUploadTrackProxy", th);
                    }
                } else {
                    AdResponse2 data = response.data;
                    if (data != null) {
                        try {
                            list = new ArrayList<>();
                            AdResponse2.Ad.Monitor monitor = AdDataUtil.getMonitor(data);
                            if (monitor != null) {
                                list = AdDataUtil.toStringList(monitor.viewUrls);
                            }
                        } catch (Throwable th) {
                            ErrorLogger.logException("AdDataUtil.getViewMonitorUrls", th);
                            list = new ArrayList<>();
                        }
                    }
                    // A null or empty URL list also completes at once in the else branch.
                    if (list != null && !list.isEmpty()) {
                        // All tasks of this exposure share one expiry, computed from the
                        // response's tracking expiry duration.
                        long expireDuration = AdDataUtil.getTrackExpireDuration(response.data);
                        long expireTime = System.currentTimeMillis() + expireDuration;
                        int size = list.size();
                        int pendingCallbacks = 0;
                        int index = 0;
                        while (index < size) {
                            Object item = list.get(index);
                            index++;
                            String url = TrackUrlMacros.replace((String) item, width, height, 0, 0, 0, 0, 0L, -1, System.currentTimeMillis());
                            TrackReportQueue.Task task = new TrackReportQueue.Task();
                            task.url = url;
                            // Track info is prepared and copied into each task.
                            response.prepareTrackInfo();
                            task.trackInfo = response.getTrackInfo();
                            task.createTime = System.currentTimeMillis();
                            task.maxRetry = 3;
                            task.expireTime = expireTime;
                            // Only the SDK's own tracking URL completes the exposure callback
                            boolean ownHost = !TextUtils.isEmpty(url) && url.contains("ads.example");
                            if (ownHost) {
                                task.callback = reportCompleted;
                            }
                            TrackReportQueue queue = TrackReportQueue.Holder.INSTANCE;
                            queue.getClass();
                            // The callback is assigned before this check, but a task with an empty
                            // URL is skipped and never counted.
                            if (TextUtils.isEmpty(task.url)) {
                                continue;
                            }
                            task.type = "exposure";
                            // A non-positive expiry falls back to one hour from now.
                            if (task.expireTime <= 0L) {
                                task.expireTime = System.currentTimeMillis() + 3600000L;
                            }
                            TrackTaskStore store = queue.store;
                            int maxRetry = task.maxRetry;
                            // A positive retry count is capped by the store's maximum; a
                            // non-positive one takes the store's value, so 3 becomes min(3,
                            // store.maxRetry).
                            task.maxRetry = maxRetry > 0 ? Math.min(maxRetry, store.maxRetry) : store.maxRetry;
                            if (TextUtils.isEmpty(task.key)) {
                                task.key = task.url;
                            }
                            // exposureKeys deduplicates by URL across calls; only new tasks are
                            // saved, queued and counted, so a repeated exposure of the same URLs
                            // queues nothing.
                            if (queue.exposureKeys.add(!TextUtils.isEmpty(task.key) ? task.key : task.url)) {
                                queue.store.save(task);
                                queue.pending.offer(task);
                                if (ownHost) {
                                    pendingCallbacks++;
                                }
                            }
                        }
                        TrackReportQueue.Holder.INSTANCE.flush();
                        // If no accepted task carries the callback, for example when every
                        // own-host URL was already queued, completion runs now so the caller is
                        // not left waiting.
                        if (pendingCallbacks == 0) {
                            try {
                                reportCompleted.run();
                            } catch (Throwable th) {
                                ErrorLogger.logException("AdUploadTrackProxy", th);
                            }
                        }
                    } else {
                        try {
                            reportCompleted.run();
                        } catch (Throwable th) {
                            ErrorLogger.logException("AdUploadTrackProxy", th);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the response's fallback monitor URLs with the given time and event code filled in.
     * Duplicates are dropped through fallbackKeys. These tasks are only queued, not saved to the
     * store, and carry no callback or expiry.
     */
    public final void reportFallbackUrls(long currentTimeMillis, int eventCode) {
        AdResponse response = this.adResponse;
        if (response != null) {
            this.uploadTrackProxy.getClass();
            if (AdDataUtil.hasAd(response.data)) {
                AdResponse2 data = response.data;
                ArrayList list;
                if (data == null) {
                    list = null;
                } else {
                    list = new ArrayList<>();
                    AdResponse2.Ad.Monitor monitor = AdDataUtil.getMonitor(data);
                    if (monitor != null) {
                        list = AdDataUtil.toStringList(monitor.fallbackUrls);
                    }
                }
                if (list != null && !list.isEmpty()) {
                    int size = list.size();
                    int index = 0;
                    while (index < size) {
                        Object item = list.get(index);
                        index++;
                        String url = (String) item;
                        TrackReportQueue.Task task = new TrackReportQueue.Task();
                        task.url = TrackUrlMacros.replace(url, 0, 0, 0, 0, 0, 0, currentTimeMillis, eventCode, System.currentTimeMillis());
                        response.prepareTrackInfo();
                        task.trackInfo = response.getTrackInfo();
                        task.createTime = System.currentTimeMillis();
                        task.maxRetry = 3;
                        TrackReportQueue queue = TrackReportQueue.Holder.INSTANCE;
                        queue.getClass();
                        if (TextUtils.isEmpty(task.url)) {
                            continue;
                        }
                        if (TextUtils.isEmpty(task.key)) {
                            task.key = task.url;
                        }
                        if (queue.fallbackKeys.add(!TextUtils.isEmpty(task.key) ? task.key : task.url)) {
                            queue.pending.offer(task);
                        }
                    }
                    TrackReportQueue.Holder.INSTANCE.flush();
                }
            }
        }
    }

    /**
     * Queues click tracking for the current response with the touch coordinates. Returns whether
     * the click counts under click sampling, false when there is no response, and true when
     * sampling is off or its settings cannot be read.
     */
    public final boolean reportClick(int downX, int downY, int upX, int upY) {
        AdResponse current = this.adResponse;
        int index = 0;
        if (current == null) {
            return false;
        }
        long currentTimeMillis = System.currentTimeMillis();
        long j = this.clickSendTime;
        // Delay before sending, never negative. Example: exposure at 10000 with a drawn gap of
        // 1500 gives 11500; a click at 11000 waits 500 ms, while a click at 20000 gets 0 and no
        // sendTime.
        long max = Math.max(0L, (j <= 0 ? computeClickTime(currentTimeMillis) : j) - currentTimeMillis);
        MilavexSource proxy = this.uploadTrackProxy;
        AdResponse response = this.adResponse;
        proxy.getClass();
        if (response == null) {
            return false;
        }
        boolean counted = true;
        try {
            AdResponse2 data = response.data;
            boolean samplingEnabled;
            AdResponse2.AdSettings2 settings;
            if (data != null && (settings = AdDataUtil.getSettings(data)) != null) {
                samplingEnabled = settings.clickSamplingEnabled;
            } else {
                samplingEnabled = false;
            }
            // With sampling on, a click counts only when the rate is positive and a draw of 0 to
            // 99 falls below it; a rate of 30 counts draws 0 to 29. A missing or NaN rate counts
            // no clicks.
            if (samplingEnabled) {
                AdResponse2 data1 = response.data;
                double rate;
                AdResponse2.AdSettings2 settings1;
                if (data1 != null && (settings1 = AdDataUtil.getSettings(data1)) != null) {
                    rate = settings1.clickSamplingRate;
                } else {
                    rate = 0.0;
                }
                if (Double.isNaN(rate)) {
                    rate = 0.0;
                }
                // Rate is a percentage of clicks that count
                if (!(rate > 0.0) || !(new Random().nextInt(100) < rate)) {
                    counted = false;
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logException("AdUploadTrackProxy", th);
        }
        if (AdDataUtil.hasAd(response.data)) {
            AdResponse2 data = response.data;
            ArrayList list;
            if (data == null) {
                list = null;
            } else {
                try {
                    list = new ArrayList<>();
                    AdResponse2.Ad.Monitor monitor = AdDataUtil.getMonitor(data);
                    if (monitor != null) {
                        list = AdDataUtil.toStringList(monitor.clickUrls);
                    }
                } catch (Throwable th) {
                    ErrorLogger.logException("AdDataUtil.getClickMonitorUrls", th);
                    list = new ArrayList<>();
                }
            }
            if (list != null && !list.isEmpty()) {
                ClickTrackReporter reporter = ClickTrackReporter.get(response.context);
                int size = list.size();
                while (index < size) {
                    Object item = list.get(index);
                    index++;
                    String url = TrackUrlMacros.replace((String) item, 0, 0, downX, downY, upX, upY, 0L, -1, System.currentTimeMillis());
                    TrackReportQueue.Task task = new TrackReportQueue.Task();
                    // Uncounted clicks are still sent to the host checked for here, but tagged
                    // with an extra query parameter; other tracking URLs are sent unchanged.
                    if (!counted && url.contains("ads.example")) {
                        url = url.concat("&tktp=j");
                    }
                    task.url = url;
                    response.prepareTrackInfo();
                    task.trackInfo = response.getTrackInfo();
                    task.maxRetry = Math.min(3, 3);
                    long now = System.currentTimeMillis();
                    task.createTime = now;
                    // Click tasks expire 24 hours after creation.
                    task.expireTime = now + 86400000L;
                    // Without a delay, sendTime is left unset.
                    if (max > 0L) {
                        task.sendTime = now + max;
                    }
                    task.type = "click";
                    task.extra = "";
                    reporter.enqueue(task, "click");
                }
            }
        }
        // The caller learns whether the click counted, while tracking is queued either way.
        return counted;
    }

    /**
     * Decodes the reward verification reply: success calls onSuccess, failure passes the server's
     * code and message, and an empty body or a parse failure reports code 0 with a fixed message.
     */
    public static void notifyResponse(final AdActionListener actionCallback, String s) {
        final AdActionListener callback = actionCallback;
        try {
            if (!TextUtils.isEmpty(s)) {
                ValidityResponse validityResponse = AdResponseParser.parseValidityResponse(s);
                if (validityResponse.success) {
                    if (callback != null) {
                        try {
                            callback.onSuccess();
                        } catch (Throwable th) {
                            ErrorLogger.logException("AdDataModel", th);
                        }
                    }
                } else {
                    final int c = validityResponse.code;
                    final String str = validityResponse.message;
                    if (callback != null) {
                        try {
                            callback.onError(c, str);
                        } catch (Throwable th2) {
                            ErrorLogger.logException("AdDataModel", th2);
                        }
                    }
                }
            } else {
                if (callback != null) {
                    try {
                        callback.onError(0, "响应失败");
                    } catch (Throwable th) {
                        ErrorLogger.logException("AdDataModel", th);
                    }
                }
            }
        } catch (Throwable th2) {
            ErrorLogger.logException("AdDataModel", th2);
            if (callback != null) {
                try {
                    callback.onError(0, "响应失败");
                } catch (Throwable th3) {
                    ErrorLogger.logException("AdDataModel", th3);
                }
            }
        }
    }

    /**
     * Reports code 0 with the same fixed message as an empty reply; the HTTP code and message
     * passed in are not forwarded.
     */
    public static void notifyFailure(AdActionListener actionCallback, int p1, String errorMsg) {
        if (actionCallback == null) {
            return;
        }
        try {
            actionCallback.onError(0, "响应失败");
        } catch (Throwable th) {
            ErrorLogger.logException("AdDataModel", th);
        }
    }

    /**
     * compareAndSet lets only the first caller log the exposure event and run the callback; later
     * calls do nothing. The event is skipped when the context is gone, but the callback still
     * runs.
     */
    public static void runOnceCallback(AtomicBoolean executed, WeakReference<Context> contextRef, JSONObject logJson, Runnable callback) {
        if (executed.compareAndSet(false, true)) {
            Context context = contextRef.get();
            if (context != null) {
                ErrorLogger.trackEvent(logJson, 7, 1, 0, 0, context);
            }
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Runs the once-only completion on the main thread: through mainHandler when the context is
     * not an Activity, including a cleared reference, and through runOnUiThread when it is one. A
     * finished Activity gets nothing posted, so the callback is dropped; posting errors are
     * ignored.
     */
    public final void postOnMain(final WeakReference<Context> contextRef, final AtomicBoolean executed, final JSONObject logJson, final Runnable callback) {
        Context context = contextRef.get();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                runOnceCallback(executed, contextRef, logJson, callback);
            }
        };
        try {
            if (!(context instanceof Activity)) {
                SafeRunnables.postToHandler(mainHandler, "AdDataModel", task);
                return;
            }
            Activity activity = (Activity) context;
            if (ActivityUtils.isAlive(activity)) {
                activity.runOnUiThread(SafeRunnables.wrap(SafeRunnables.nameOrDefault("AdDataModel"), task));
            }
        } catch (Throwable th) {
        }
    }

    public interface AdActionListener {
        void onSuccess();

        void onError(int i, String str);
    }

    public interface AdLoadListener {
        void onError(int i, String str);

        void onSuccess(AdResponse adResponse);
    }

    /**
     * Sends the reward verification request, whose body holds the user, transaction, app, slot,
     * price and extra info. A null response sends an empty JSON object. Field errors are logged
     * and the fields already set are still sent. The result goes to the callback through
     * notifyResponse or notifyFailure.
     */
    public static void reportCallback(String userId,
                                      String transId,
                                      String extraInfo,
                                      AdResponse response,
                                      RewardVerifyCallback callback) {
        final AdActionListener mRewardVerifyCallback = callback;
        JSONObject jSONObject = new JSONObject();
        String body;
        if (response == null) {
            body = jSONObject.toString();
        } else {
            try {
                DeviceUtils.putString(jSONObject, "userId", userId);
                DeviceUtils.putString(jSONObject, "transId", transId);
                DeviceUtils.putString(jSONObject, "appId", (String) DeviceUtils.appParams.get("appid"));
                DeviceUtils.putString(jSONObject, "sposId", response.getSlotId());
                DeviceUtils.putString(jSONObject, "price", "" + AdDataUtil.getBidPrice(response.data));
                DeviceUtils.putString(jSONObject, "extraInfo", extraInfo);
            } catch (Throwable t) {
                ErrorLogger.logException("AdRequest", t);
            }
            body = jSONObject.toString();
        }
        Handler handler = HttpTask.handler;
        HttpTask.HttpRequest request = new HttpTask.HttpRequest("https://ads.example/adn/v2/cb");
        // The body is never null here, but an empty object is kept as the fallback, as in the
        // other requests.
        request.body = body != null ? body : "{}";
        request.successCallback = new HttpTask.SuccessCallback() {
            @Override
            public void onSuccess(String s) {
                notifyResponse(mRewardVerifyCallback, s);
            }
        };
        request.errorCallback = new HttpTask.ErrorCallback() {
            @Override
            public void onError(int code, String message) {
                notifyFailure(mRewardVerifyCallback, code, message);
            }
        };
        request.send();
    }

}
