/*
 * Wraps a runtime-created "native_template" ad as a native ad source. loadAd destroys any previous
 * ad, creates a new one through RuntimeAdBridge, reports an "adv_request" event and starts the
 * load with the top live activity or the SDK context. The load callback forwards the result to the
 * listener, and it turns success into ERROR_NO_AD when no wrapped ad data exists. Price getters
 * and readiness read the current ad and fall back to 0 or false when there is none. Win and loss
 * notices share one flag, so only the first notice for this object reaches the ad.
 */
package com.milavex.sdk.base.natives;

import android.app.Activity;
import android.content.Context;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.api.NativeAdData;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AdReportData;
import com.milavex.sdk.core.AdReporter;
import com.milavex.sdk.core.AppInfoHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 模板类型广告桥接源
 * <p>
 * ratePrice / serverRate 由外部 setRatePrice/setServerRate 赋值。
 */
public class MilaVexNativeTemplateSource2 implements INativeAdSource {
    /**
     * Current runtime ad. loadAd replaces it and destroy nulls it, and a null ad makes both price
     * getters return 0 and isReady return false.
     */
    private RuntimeAdBridge.RuntimeAd ad;
    private INativeAdSourceListener listener;
    private AdRequest adRequest;
    private AdReportData requestTrace;
    /**
     * Set by the first win or loss notice that finds a non-null ad. Nothing clears it, so every
     * later notice on this object is dropped.
     */
    private boolean noticeSent;

    public int ratePrice;
    public boolean serverRate;
    public boolean hasLoss;
    public int outPrice;

    @Override
    public String getSourceId() {
        return "milavex2_template";
    }

    @Override
    public int getPrice() {
        return ad != null ? ad.getPrice() : 0;
    }

    @Override
    public double getPriceDouble() {
        return ad != null ? ad.getPriceAsDouble() : 0;
    }

    @Override
    public void loadAd(AdRequest request, long timeoutMs, INativeAdSourceListener sourceListener) {
        this.listener = sourceListener;
        this.adRequest = request;

        // The previous ad is destroyed before a new one takes its place in the field.
        if (ad != null) {
            ad.destroyAd();
        }

        ad = RuntimeAdBridge.createAdImpl("native_template");
        // A null request also fails here with ERROR_AD_NOT_INIT, even though a new ad has already
        // been created.
        if (ad == null || request == null) {
            AdLog.w("MilaVexNativeTemplateSource2: no other impl for native_template, skip load");
            if (listener != null) {
                listener.onLoadFail(this, AdError.ERROR_AD_NOT_INIT);
            }
            return;
        }

        // 构建请求参数
        requestTrace = new AdReportData(request, 6);

        RuntimeAdBridge.AdRequestParams params = new RuntimeAdBridge.AdRequestParams();
        params.adType = "native_template";
        params.adId = request.getOtherCodeId();
        params.extOption = request.getExtOption();
        params.timeOutMs = timeoutMs;
        AdLog.d("other: request " + params.adType + "----" + params.adId);
        // Width is the full display width in pixels.
        params.width = AppInfoHolder.getInstance().getDisplayMetrics().widthPixels;

        RuntimeAdBridge.LoadCallback loadCallback = new RuntimeAdBridge.LoadCallback() {
            @Override
            public void onSuccess() {
                // Success is only passed on when at least one non-null item can be wrapped.
                // Otherwise the listener gets ERROR_NO_AD instead.
                if (listener != null) {
                    List<NativeAdData> adDataList = getNativeAdDataList();
                    if (adDataList == null || adDataList.isEmpty()) {
                        AdError fail = AdError.ERROR_NO_AD;
                        listener.onLoadFail(MilaVexNativeTemplateSource2.this, fail);
                        return;
                    }
                    listener.onLoadSuccess(MilaVexNativeTemplateSource2.this);
                }
            }

            @Override
            public void onFailure(int adxErrorCode, String adxMessage) {
                if (listener != null) {
                    // The bridge's numeric error code is mapped to an AdError through AdReporter.
                    AdError error = AdReporter.toAdError(adxErrorCode);
                    listener.onLoadFail(MilaVexNativeTemplateSource2.this, error);
                }
            }
        };

        // Uses the top activity while it is alive and otherwise falls back to the SDK context.
        Activity router = AdLifecycleManager.getTopActivity();
        Context requestContext = AdLifecycleManager.isAlive(router) ?
                router : MilaVexSdk.getInstance().getContext();

        requestTrace.timestamp = System.currentTimeMillis();
        // Reported before loadAd runs, so the price sent is whatever the new ad reports before it
        // has loaded.
        AdReporter.reportAdEvent("adv_request", requestTrace, ad.getPriceAsDouble());

        ad.loadAd(requestContext, params, loadCallback, null);
    }

    @Override
    public boolean isReady() {
        List<NativeAdData> adDataList = getNativeAdDataList();
        // Needs both a non-empty wrapped list and the ad's own ready flag.
        return adDataList != null && !adDataList.isEmpty()
                && ad != null && ad.isAdReady();
    }

    @Override
    public List<NativeAdData> getNativeAdDataList() {
        if (ad == null) return null;

        List<RuntimeAdBridge.NativeAdData2> nativeList = ad.getNativeAdList();
        if (nativeList == null || nativeList.isEmpty()) {
            return null;
        }

        // Each call builds new wrappers, each with a new AdReportData, and skips null entries. It
        // returns null rather than an empty list.
        List<NativeAdData> adDataList = new ArrayList<>(nativeList.size());
        for (RuntimeAdBridge.NativeAdData2 nativeAd : nativeList) {
            if (nativeAd != null) {
                NativeAdDataBridge wrapper = new NativeAdDataBridge(nativeAd);
                AdReportData advReportData = new AdReportData(adRequest, 4);
                wrapper.setLoadAdRequest(advReportData);
                adDataList.add(wrapper);
            }
        }

        return adDataList.isEmpty() ? null : adDataList;
    }

    @Override
    public void destroy() {
        if (ad != null) {
            ad.destroyAd();
            ad = null;
        }
        // Clearing the listener makes any later load callback a no-op, because both callbacks
        // check it for null.
        listener = null;
    }

    // ==================== Win/Loss 协议兼容 ====================

    @Override
    public boolean getServerRate() {
        return serverRate;
    }

    @Override
    public void setServerRate(boolean serverRate) {
        this.serverRate = serverRate;
    }

    @Override
    public int getRatePrice() {
        return ratePrice;
    }

    @Override
    public void setRatePrice(int ratePrice) {
        this.ratePrice = ratePrice;
    }

    public void sendWinNotice(int winPrice) {
        if (ad == null) {
            return;
        }
        if (noticeSent) {
            return;
        }
        noticeSent = true;
        ad.notifyWin(winPrice);
        AdLog.d("other: sendWinNotice: " + winPrice);
    }

    public void sendLossNotice(int winPrice, String errorMsg) {
        if (ad == null) {
            return;
        }
        // Recorded before the flag check, so a loss is noted even when a win notice was already
        // sent.
        hasLoss = true;
        if (noticeSent) {
            return;
        }
        noticeSent = true;
        ad.notifyLoss(winPrice, errorMsg);
        AdLog.d("other: sendLossNotice: " + winPrice);
    }
}
