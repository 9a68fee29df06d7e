/*
 * Loads a banner through a third-party ad implementation created at runtime, and passes the
 * outcome to a BannerAdCoordinator. load replaces any earlier implementation. If no implementation
 * can be created, load reports failure straight to the coordinator. Otherwise it builds the
 * request parameters, reports an adv_request event and starts an asynchronous load whose callbacks
 * hold this source. Bid outcomes go out through sendWin or sendLoss, which share the winSent flag.
 * Price and readiness come from the current implementation, and fall back to 0 or false after
 * destroy has cleared it.
 */
package com.milavex.sdk.core;

import android.view.View;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.HashMap;

public class MilavexBannerSource implements AdSource2 {
    private BannerAdCoordinator listener;
    private RuntimeAdBridge.RuntimeAd source;
    /**
     * Set by whichever of sendWin or sendLoss first reaches a live implementation. Nothing in this
     * class resets it, load included, so at most one bid notice is sent.
     */
    private boolean winSent;
    private AdReportData request;
    private MilavexAdUnit adUnit;
    public int ratePrice;
    public boolean biddingEnabled;
    public boolean lossReported;
    public int lastPrice;

    public static AdReportData getRequest(MilavexBannerSource source) {
        return source.request;
    }

    public static MilavexAdUnit getAdUnit(MilavexBannerSource source) {
        return source.adUnit;
    }

    public static BannerAdCoordinator getListener(MilavexBannerSource source) {
        return source.listener;
    }

    @Override
    public String getSourceId() {
        return "milavex2";
    }

    public void load(AdRequest request, long timeoutMs, BannerAdCoordinator listener) {
        this.listener = listener;
        // The earlier implementation is destroyed before it is replaced, so a reload does not keep
        // the older ad alive.
        if (this.source != null) {
            this.source.destroyAd();
        }
        source = RuntimeAdBridge.createAdImpl("banner");

        // A null request is handled like a missing implementation: the coordinator gets
        // ERROR_AD_NOT_INIT, and this.request keeps its previous value.
        if (source == null || request == null) {
            AdLog.info("MilaVexBannerSource2: no third-party impl, skip load");
            if (this.listener != null) {
                BannerAdCoordinator coordinator = this.listener;
                coordinator.onSourceLoadFail(this, AdError.ERROR_AD_NOT_INIT);
            }
            return;
        }
        this.request = new AdReportData(request, 3);
        RuntimeAdBridge.AdRequestParams params = new RuntimeAdBridge.AdRequestParams();
        params.adType = "banner";
        params.adId = request.getOtherCodeId();
        params.extOption = request.getExtOption();
        params.timeOutMs = timeoutMs;


        AdLog.d("other: request " + params.adType + "----" + params.adId);
        RuntimeAdBridge.AdLoadCallback adLoadCallback = new BannerLoadCallback(this);
        RuntimeAdBridge.AdListener adListener = new AdEventListener(this);
        // The price reported with adv_request is read here, before loadAd, so it is whatever the
        // new implementation returns before loading.
        this.request.timestamp = System.currentTimeMillis();
        // 上报 adv_request
        AdReporter.reportAdEvent("adv_request", this.request, getSourcePrice());
        source.loadAd(MilaVexSdk.getInstance().getContext(), params, adLoadCallback, adListener);
    }

    @Override
    public View getView() {
        return null;
    }

    @Override
    public HashMap getExtras() {
        return new HashMap();
    }

    @Override
    public void release() {

    }

    public void sendWin(int price) {
        if (source != null && !winSent) {
            winSent = true;
            source.notifyWin(price);
            AdLog.d("other: sendWinNotice: " + price);
        }

    }

    /**
     * lossReported is set on every call that has a live implementation, even after a win was sent;
     * in that case the loss notice itself is skipped.
     */
    public void sendLoss(int reason, String winned) {
        if (source != null) {
            lossReported = true;
            if (winSent) {
                return;
            }
            winSent = true;
            source.notifyLoss(reason, winned);
            AdLog.d("other: sendLossNotice: " + reason);
        }

    }

    public double getSourcePrice() {
        return source != null ? source.getPriceAsDouble() : 0.0;
    }

    public void setAdUnit(MilavexAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    public void destroy() {
        if (source != null) {
            source.destroyAd();
            source = null;
        }
        listener = null;
    }

    @Override
    public boolean isReady() {
        return (source != null) && (source.isAdReady());
    }

    @Override
    public int getPrice() {
        return source != null ? source.getPrice() : 0;
    }

    @Override
    public int getRatePrice() {
        return ratePrice;
    }
}
