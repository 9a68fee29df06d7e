/*
 * Applies AdDataModel load results to a TemplateAd. onError forwards to scheduleLoadError.
 * onSuccess runs through these steps in order: store the response and request id; reject SELF draw
 * type with 70007; silently ignore a non-zero status or an empty response; compute
 * showIntervalMillis; fill tracking params; reject an invalid container with 70004; start an
 * AdTracker2 that calls onExpired; post checkAndLoad; register the ad in UnshownAdCache. onExpired
 * marks resource-ready as pending once and posts notifyResourceReady to the task queue.
 */
package com.zenvero.qualarel.mob.ad;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.AdsTemplate$RenderType;

import logging.DebugLog2;
import logging.ErrorLogger;

import qualarel.core.AdLoadParams;

import qualarel.support.AdHandler;

import tracking.AdTracker2;

public class TemplateAdCallback implements AdDataModel.AdLoadListener {
    public final TemplateAd templateAd;

    public TemplateAdCallback(TemplateAd templateAd) {
        this.templateAd = templateAd;
    }

    @Override
    public final void onError(int code, String message) {
        this.templateAd.scheduleLoadError(code, message);
    }

    public final void onExpired() {
        final TemplateAd templateAd = this.templateAd;
        // resourceReadyPending makes this one-shot. The flag is set before posting, so a second
        // call returns here.
        if (templateAd.resourceReadyPending || templateAd.isDestroyed) {
            return;
        }
        templateAd.resourceReadyPending = true;
        // The flag stays set even with no listener, so no notification is sent later either.
        if (templateAd.listener == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                templateAd.notifyResourceReady();
            }
        };
        // isDestroyed is checked again before posting. The queued runnable is posted only through
        // postSafe.
        if (templateAd.isDestroyed) {
            return;
        }
        AdHandler adHandler = templateAd.taskQueue;
        if (adHandler != null) {
            adHandler.postSafe(runnable);
        }
    }

    @Override // com.zenvero.qualarel.mob.ad.AdDataModel.AdLoadListener
    public final void onSuccess(AdDataAccessor adDataAccessor) {
        try {
            TemplateAd templateAd = this.templateAd;
            // Results that arrive after destroy, or with a null accessor, are dropped with no
            // callback.
            if (templateAd.isDestroyed || adDataAccessor == null) {
                return;
            }
            templateAd.adResponse = adDataAccessor;
            templateAd.requestId = AdDataModel.resolveRequestId(templateAd.requestId, adDataAccessor, templateAd.loader, templateAd.tracking);
            this.templateAd.getClass();
            if (adDataAccessor.getDrawType() == AdsTemplate$RenderType.SELF.value) {
                // SELF render type is rejected with 70007. The error report is sent only when
                // scheduleLoadError returns true.
                if (templateAd.scheduleLoadError(70007, (String) AdErrorCodes.messages.get(70007))) {
                    ErrorLogger.report(templateAd.tracking.context, 6, 3, 2, "");
                    return;
                }
                return;
            }
            // A non-zero status or an empty response ends the load here with no error scheduled.
            if (adDataAccessor.getStatusCode() != 0) {
                return;
            }
            if (!AdDataUtil.hasAd(adDataAccessor.response)) {
                return;
            }
            templateAd.lastShowTime = System.currentTimeMillis();
            AdDataModel adDataModel = templateAd.loader;
            // Example with a cache hit: cacheStartTime 1000, cacheEndTime 60000 and now 31000
            // leave 30000 of window. With an expire timeout of 50000 the interval is 30000, and a
            // window that has already passed clamps to 0.
            long adExpireTimeout = AdDataUtil.getAdExpireTimeout(adDataAccessor.response);
            // A cached ad may not outlive the remaining cache window
            templateAd.showIntervalMillis = adDataModel.isCacheHit()
                    ? Math.max(0L, Math.min(adDataModel.cacheStartTime + adDataModel.cacheEndTime - System.currentTimeMillis(), adExpireTimeout))
                    : adExpireTimeout;
            // Tracking params are filled before the container check, so the 70004 path runs after
            // they are set.
            templateAd.tracking.fillAdParams(adDataAccessor);
            if (!templateAd.checkContainerValid()) {
                DebugLog2.log("loadAd: container size invalid");
                templateAd.scheduleLoadError(70004, (String) AdErrorCodes.messages.get(70004));
                return;
            }
            // onExpired is the tracker's expiry callback and drives the resource-ready
            // notification.
            templateAd.adTracker = new AdTracker2(templateAd.tracking.context, adDataAccessor, this::onExpired);
            AdTracker2 adTracker2 = templateAd.adTracker;
            boolean mute = false;
            AdLoadParams adLoadParams = templateAd.requestParams;
            if (adLoadParams != null && adLoadParams.isMute) {
                mute = true;
            }
            // Mute is applied only before the tracker has started. Changing it afterwards has no
            // effect here.
            if (!adTracker2.started) {
                adTracker2.mute = mute;
            }
            templateAd.adTracker.start();
            final TemplateAd loadedAd = this.templateAd;
            if (loadedAd.isDestroyed) {
                return;
            }
            Runnable runnable = new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    // checkAndLoad is posted only after the tracker has started, and only if the
                    // ad is not destroyed.
                    loadedAd.checkAndLoad();
                }
            };
            if (!loadedAd.isDestroyed) {
                AdHandler adHandler = loadedAd.taskQueue;
                if (adHandler != null) {
                    adHandler.postSafe(runnable);
                }
            }
            UnshownAdCache unshownAdCache = UnshownAdCache.instance;
            long showIntervalMillis = loadedAd.showIntervalMillis;
            unshownAdCache.getClass();
            // The cache entry uses the same showIntervalMillis computed above, which may be 0.
            unshownAdCache.addEntry(new UnshownAdCache.TemplateAdEntry(loadedAd), showIntervalMillis);
        } catch (Throwable th) {
            ErrorLogger.log("TemplateAd", th);
        }
    }
}
