/*
 * Entry point for requesting template ads for one slot. It creates and initialises a
 * NativeAdLoader, checks SDK and loader readiness, then starts a normal or bidding load on the
 * main thread. Load results go to a BiddingLoadCallback built around this object. Failures found
 * here reach the load listener through reportLoadError. destroy() marks the object and destroys
 * the loader, and loadAd then fails with UNKNOWN.
 */
package com.valnolix.ads.core.nativeex;

import android.content.Context;

import androidx.annotation.NonNull;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ThreadUtils;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.ValnoLixAdSlot;
import com.valnolix.ads.core.modle.AdError;
import com.valnolix.ads.core.modle.AdErrorCode;
import com.valnolix.ads.core.nativead.NativeAdLoader;

/**
 * 聚推原生模板广告实现类
 */
public class ValnoLixNativeExpressAd {

    public final Context context;
    public final ValnoLixAdSlot adSlot;
    public final ValnoLixNativeExpressAdLoadListener loadListener;
    public final NativeAdLoader nativeAdLoader;
    public boolean destroyed;
    /**
     * A single callback instance serves both the normal and the bidding load path.
     */
    public final BiddingLoadCallback biddingCallback = new BiddingLoadCallback(this);

    public ValnoLixNativeExpressAd(@NonNull Context context, @NonNull ValnoLixAdSlot adSlot,
                                @NonNull ValnoLixNativeExpressAdLoadListener loadListener) {
        AdLog.debug("ValnoLixNativeExpressAD create");
        this.context = context;
        this.adSlot = adSlot;
        this.loadListener = loadListener;
        this.nativeAdLoader = new NativeAdLoader();
        // Initialised in the constructor so that the later isReady checks have a loader state to
        // read.
        nativeAdLoader.init(context, adSlot);
    }

    public final void reportLoadError(AdError error) {
        if (loadListener == null) {
            return;
        }
        // A null error is normalised to UNKNOWN, so the listener never receives null.
        if (error == null) {
            error = new AdError.Builder().fromAdErrorCode(AdErrorCode.UNKNOWN).build();
        }
        loadListener.onAdLoadFail(error);
    }

    public void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        AdLog.debug("ValnoLixNativeExpressAD destroy");
        nativeAdLoader.destroy();
    }

    public String getBiddingToken() {
        // A bidding token exists only once the loader is ready; until then this returns null.
        if (nativeAdLoader == null || !nativeAdLoader.isReady()) {
            return null;
        }
        return nativeAdLoader.getBidToken();
    }

    /**
     * 加载聚推模板广告 请求广告数据
     */
    public void loadAd() {
        if (destroyed) {
            reportLoadError(new AdError.Builder().fromAdErrorCode(AdErrorCode.UNKNOWN).build());
            return;
        }
        //是否初始化成功
        if (!ValnoLixAdSdk.isInitComplete()) {
            reportLoadError(new AdError.Builder().fromAdErrorCode(AdErrorCode.INIT_FAIL).build());
            return;
        }
        if (!nativeAdLoader.isReady()) {
            reportLoadError(new AdError.Builder().fromAdErrorCode(AdErrorCode.INIT_FAIL).build());
            return;
        }
        AdLog.debug("ValnoLixNativeExpressAD loadAd");
        // Calls from other threads are posted to the main handler so that the load always starts
        // on the main thread.
        if (ThreadUtils.isMainThread()) {
            nativeAdLoader.loadAd(biddingCallback);
        } else {
            ThreadUtils.mainHandler.post(new LoadAdTask(this));
        }
    }

    public void loadBiddingAd(String bidToken) {
        // Unlike loadAd, only loader readiness is checked here, not destroyed or SDK
        // initialisation.
        if (nativeAdLoader == null || !nativeAdLoader.isReady()) {
            biddingCallback.ad.reportLoadError(new AdError.Builder().fromAdErrorCode(AdErrorCode.INIT_FAIL).build());
            return;
        }
        // Calls from other threads are posted to the main handler as a task carrying the bid
        // token.
        if (ThreadUtils.isMainThread()) {
            nativeAdLoader.loadBidAd(bidToken, biddingCallback);
        } else {
            ThreadUtils.mainHandler.post(new LoadBiddingAdTask(this, bidToken));
        }
    }

}
