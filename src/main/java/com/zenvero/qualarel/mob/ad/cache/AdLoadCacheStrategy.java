/*
 * Runs one ad load by starting a cache lookup and a network request side by side. A single
 * terminal result is reported once the cache has answered and the network has either answered or
 * timed out. Each load gets its own LoadState: its atomic flags gate tryResolve, and its done flag
 * lets only one terminal onResult or onError through. Network answers, cache answers and the
 * timeout are all posted to a main-looper handler. resolve asks AdCacheSelector for the winner and
 * reports it. A network body that arrives after a cache result is still passed on through
 * onSuccess.
 */
package com.zenvero.qualarel.mob.ad.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ad.cache.AdCacheDatabase;

import com.zenvero.qualarel.entity.AdErrorCodes;

import config.AdConfig;

import qualarel.support.DeviceInfo;
import qualarel.support.SafeRunnables;

import logging.ErrorLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 广告加载管线（网络 + 缓存 + 择优 + 单次终态回调）。
 *
 */
public class AdLoadCacheStrategy {

    public final Context context;

    public final String adId;

    public final AdCacheDatabase cache;

    public final Handler handler;

    /** 网络请求结果回调 */
    public interface ResponseCallback {
        void onSuccess(String responseJson);

        void onError(int errorCode, String errorMessage);
    }

    /** 单次终态结果回调 */
    public interface LoadListener {
        void onSuccess(String declaredAdUrl);

        void onError(int errorCode, String errorMessage);

        /** 单次终态携带来源；来自缓存时附带缓存时间与有效期，否则为 0。 */
        void onResult(String declaredAdUrl, AdCacheSelector.Source source, long cachedAtMs, long expireDurationMs);
    }

    /**
     * cache is left null when the application context is null, which makes every later loadAd fail
     * at once.
     */
    public AdLoadCacheStrategy(Context context, String adId) {
        this.context = context.getApplicationContext();
        this.adId = adId;
        this.cache = this.context == null ? null : AdCacheDatabase.getInstance(this.context);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The cache query starts before the network request. If either start throws, done is set and
     * the timeout is removed, so later cache or timeout resolution does nothing. The error sent
     * here is then the only terminal callback.
     */
    public final void loadAd(AdRequest2 request, LoadListener listener) {
        if (request == null || cache == null || TextUtils.isEmpty(adId)) {
            notifyError(listener, 0, "响应失败");
            return;
        }
        LoadState state = null;
        try {
            state = new LoadState(listener);
            queryCache(state);
            requestNetwork(state, request);
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
            if (state != null) {
                state.done.set(true);
                try {
                    if (state.timeoutTask != null) {
                        handler.removeCallbacks(state.timeoutTask);
                    }
                } catch (Throwable throwable) {
                    ErrorLogger.log("AdLoadCacheStrategy", throwable);
                }
            }
            notifyError(listener, 0, "响应失败");
        }
    }

    /**
     * Every path sets cacheReady and posts tryResolve to the handler, including a failed lookup or
     * a failing callback, so a broken cache cannot stall the load. A null entry simply means there
     * is no cache.
     */
    public final void queryCache(LoadState state) {
        try {
            cache.fetchEntryAsync(adId, entry -> {
                try {
                    state.cachedAd.set(entry);
                    state.cacheReady.set(true);
                    handler.post(() -> SafeRunnables.runGuarded("AdLoadCacheStrategy", state::tryResolve));
                } catch (Throwable t) {
                    ErrorLogger.log("AdLoadCacheStrategy", t);
                    state.cacheReady.set(true);
                    handler.post(() -> SafeRunnables.runGuarded("AdLoadCacheStrategy", state::tryResolve));
                }
            });
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
            state.cacheReady.set(true);
            handler.post(() -> SafeRunnables.runGuarded("AdLoadCacheStrategy", state::tryResolve));
        }
    }

    /**
     * The timeout is scheduled before the request starts, so it also covers a request that never
     * answers. With a requestTimeoutMs of 0 or less, the fallback is 1000 ms.
     */
    public final void requestNetwork(final LoadState state, AdRequest2 request) {
        // Once this fires, tryResolve stops waiting for the network and resolves with whatever the
        // cache gave.
        state.timeoutTask = () -> {
            if (state.done.get()) {
                return;
            }
            try {
                state.timedOut.set(true);
                state.tryResolve();
            } catch (Throwable t) {
                ErrorLogger.log("AdLoadCacheStrategy", t);
            }
        };
        long timeout = AdConfig.requestTimeoutMs > 0 ? AdConfig.requestTimeoutMs : 1000L;
        handler.postDelayed(state.timeoutTask, timeout);
        try {
            request.load(new MainThreadCallback(this, state));
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
            // A synchronous throw from load is recorded as a network error with code 0.
            finishLoad(state, null, true, 0, "响应失败");
        }
    }

    /**
     * Normally reached on the handler through MainThreadCallback. Once done is set, only a
     * non-empty success body is still forwarded, through onSuccess. This is how a network ad that
     * arrives after a timeout-driven result reaches the listener.
     */
    public final void finishLoad(LoadState state, String nonNullSuccessBody, boolean isError, int errorCode, String errorMessage) {
        try {
            if (state.done.get()) {
                if (!isError && !TextUtils.isEmpty(nonNullSuccessBody)) {
                    notifySuccess(state.listener, nonNullSuccessBody);
                }
                return;
            }
            try {
                if (state.timeoutTask != null) {
                    handler.removeCallbacks(state.timeoutTask);
                }
            } catch (Throwable t) {
                ErrorLogger.log("AdLoadCacheStrategy", t);
            }
            // networkResult is written before networkReady, so a reader that sees the flag also
            // sees the response.
            state.networkResult.set(new LoadResponse(nonNullSuccessBody, isError, errorCode, errorMessage));
            state.networkReady.set(true);
            state.tryResolve();
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
            if (state.done.compareAndSet(false, true)) {
                notifyError(state.listener, 0, "响应失败");
            }
        }
    }

    /**
     * Empty urls are dropped without a call, and listener exceptions are logged so they cannot
     * break the load.
     */
    public static void notifySuccess(LoadListener listener, String url) {
        if (listener == null || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            listener.onSuccess(url);
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
        }
    }

    public static void notifyError(LoadListener listener, int errorCode, String errorMessage) {
        if (listener == null) {
            return;
        }
        try {
            // An empty message is replaced by the default text before it reaches the listener.
            String msg = TextUtils.isEmpty(errorMessage) ? "响应失败" : errorMessage;
            listener.onError(errorCode, msg);
        } catch (Throwable t) {
            ErrorLogger.log("AdLoadCacheStrategy", t);
        }
    }

    /**
     * Snapshot of the network outcome; data is null whenever isError is true.
     */
    public static final class LoadResponse {
        public final String data;
        public final boolean isError;
        public final int errorCode;
        public final String errorMessage;

        public LoadResponse(String data, boolean isError, int errorCode, String errorMessage) {
            this.data = data;
            this.isError = isError;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * 单次加载的内部状态（汇总网络与缓存两侧结果，超时兜底）。
     *
     * State for one load (atomically aggregates cache/network with timeout fallback).
     */
    public final class LoadState {
        public final AtomicReference<AdCacheDatabase.CacheEntry> cachedAd = new AtomicReference<>();
        public final AtomicReference<LoadResponse> networkResult = new AtomicReference<>();
        /**
         * cacheReady, networkReady and timedOut are the gates that tryResolve checks.
         */
        public final AtomicBoolean cacheReady = new AtomicBoolean(false);
        public final AtomicBoolean networkReady = new AtomicBoolean(false);
        public final AtomicBoolean timedOut = new AtomicBoolean(false);
        /**
         * done is claimed with compareAndSet before any terminal callback, so each load sends at
         * most one onResult or onError.
         */
        public final AtomicBoolean done = new AtomicBoolean(false);
        public final LoadListener listener;
        /**
         * Volatile because requestNetwork writes it, while finishLoad and the failure path in
         * loadAd read it.
         */
        public volatile Runnable timeoutTask;

        public LoadState(LoadListener listener) {
            this.listener = listener;
        }

        /**
         * Resolution needs the cache answer plus either the network answer or the timeout.
         * Example: the cache is ready at 50 ms and the network has not answered by the 1000 ms
         * timeout, so resolve runs with no network result.
         */
        public void tryResolve() {
            if (done.get()) {
                return;
            }
            try {
                if (!cacheReady.get()) {
                    return;
                }
                boolean netPhaseDone = networkReady.get() || timedOut.get();
                if (!netPhaseDone) {
                    return;
                }
                resolve();
            } catch (Throwable t) {
                ErrorLogger.log("AdLoadCacheStrategy", t);
                if (done.compareAndSet(false, true)) {
                    notifyError(listener, 0, "响应失败");
                }
            }
        }

        public void resolve() {
            AdCacheDatabase.CacheEntry entry = cachedAd.get();
            // 选中缓存时，网络响应随后经 onSuccess 交付
            boolean preferCacheFallbackSuccess = false;
            // 缓存条目已交付或仍在等待网络时，不标记为未交付
            boolean skipUndeliveredMark = false;
            String deferredNetworkUrl = null;
            try {
                // After a timeout with no answer, nr is null, so the network side counts as
                // neither a success nor an error.
                LoadResponse nr = networkReady.get() ? networkResult.get() : null;
                String networkDeclaredUrl = nr != null && !nr.isError ? nr.data : null;
                boolean networkIsError = nr != null && nr.isError;

                long now = System.currentTimeMillis();
                // A stale entry is dropped before selection, but entry keeps the original, so the
                // finally block can still mark it undelivered.
                AdCacheDatabase.CacheEntry effectiveEntry = (entry != null && !entry.isFresh(now))
                        ? null
                        : entry;
                AdCacheSelector.SelectionResult sel = AdCacheSelector.select(networkDeclaredUrl, effectiveEntry, now);

                if (sel.source == AdCacheSelector.Source.NONE || TextUtils.isEmpty(sel.url)) {
                    // Timed out with nothing usable: no callback is sent and done stays false, so
                    // the late network answer runs resolve again through finishLoad.
                    if (timedOut.get() && !networkReady.get()) {
                        skipUndeliveredMark = true;
                        return;
                    }
                    if (networkIsError) {
                        if (done.compareAndSet(false, true)) {
                            notifyError(listener, nr.errorCode, nr.errorMessage);
                        }
                        return;
                    }
                    AtomicBoolean dv = done;
                    LoadListener l = listener;
                    if (TextUtils.isEmpty(networkDeclaredUrl)) {
                        if (dv.compareAndSet(false, true)) {
                            notifyError(l, 0, "响应失败");
                        }
                        return;
                    }
                    // A network body the selector did not accept is still handed over through
                    // onResult as NETWORK, with zero cache times.
                    if (dv.compareAndSet(false, true)) {
                        AdCacheSelector.Source ns = AdCacheSelector.Source.NETWORK;
                        if (l != null && !TextUtils.isEmpty(networkDeclaredUrl)) {
                            try {
                                l.onResult(networkDeclaredUrl, ns, 0L, 0L);
                            } catch (Throwable t) {
                                ErrorLogger.log("AdLoadCacheStrategy", t);
                            }
                        }
                        return;
                    }
                    return;
                }

                // A cache winner is not shown when the device is offline or the network request
                // failed. The load then ends with code 60014 and its text from
                // AdErrorCodes.messages, or with the network's own error.
                if (sel.source == AdCacheSelector.Source.CACHE
                        && (!DeviceInfo.isNetworkConnected(context) || networkIsError)) {
                    if (done.compareAndSet(false, true)) {
                        if (!DeviceInfo.isNetworkConnected(context)) {
                            notifyError(listener, 60014,
                                    (String) AdErrorCodes.messages.get(60014));
                        } else if (nr != null) {
                            notifyError(listener, nr.errorCode, nr.errorMessage);
                        } else {
                            notifyError(listener, 60014,
                                    (String) AdErrorCodes.messages.get(60014));
                        }
                    }
                    return;
                }

                // When the cache beats a network body, that body is still delivered through
                // onSuccess in the finally block, after onResult.
                if (sel.source == AdCacheSelector.Source.CACHE) {
                    preferCacheFallbackSuccess = true;
                    deferredNetworkUrl = networkDeclaredUrl;
                }
                if (done.compareAndSet(false, true)) {
                    AdCacheSelector.Source sn = sel.source;
                    long cAt = 0L, ttl = 0L;
                    // Only a cache result carries cachedAtMs and expireDurationMs; a network
                    // result reports 0 for both.
                    if (sn == AdCacheSelector.Source.CACHE && effectiveEntry != null) {
                        cAt = effectiveEntry.cachedAtMs;
                        ttl = effectiveEntry.expireDurationMs;
                        skipUndeliveredMark = true;
                    }
                    AdLoadCacheStrategy.LoadListener l = listener;
                    String outUrl = sel.url;
                    if (l != null && !TextUtils.isEmpty(outUrl)) {
                        try {
                            l.onResult(outUrl, sn, cAt, ttl);
                        } catch (Throwable t) {
                            ErrorLogger.log("AdLoadCacheStrategy", t);
                        }
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.log("AdLoadCacheStrategy", t);
                if (done.compareAndSet(false, true)) {
                    notifyError(listener, 0, "响应失败");
                }
            } finally {
                // Runs on every exit, including early returns. notifySuccess ignores a null
                // deferred url when the network had not answered.
                if (preferCacheFallbackSuccess) {
                    notifySuccess(listener, deferredNetworkUrl);
                }
                // An entry that was not delivered is marked undelivered by its cacheKey, whether
                // it lost, was stale or the load failed. The exceptions are a delivered cache
                // entry and the timed-out wait.
                if (!skipUndeliveredMark && entry != null && !TextUtils.isEmpty(entry.cacheKey)) {
                    cache.markUndeliveredAsync(context, entry.cacheKey);
                }
            }
        }
    }

    /** 由调用方提供的网络请求 */
    public interface AdRequest2 {
        /**
         * Implementations report through the given callback, which MainThreadCallback moves onto
         * the handler; a throw from load ends the load with an error.
         */
        void load(ResponseCallback callback);
    }
}
