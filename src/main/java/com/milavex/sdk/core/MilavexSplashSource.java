/*
 * Wraps a splash ad created through RuntimeAdBridge so that it can act as a SplashAdSource. load
 * replaces any previous ad, reports the request and starts loading with forwarders that call back
 * into this object. The forwarders reach its listener, ad unit and report data through the static
 * getters. show, isReady and the price getters delegate to the current ad, and fall back to doing
 * nothing or returning zero while there is none. At most one win or loss notice is sent per
 * instance.
 */
package com.milavex.sdk.core;

import android.view.ViewGroup;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.models.MilavexAdUnit;

/**
 * 第三方开屏广告适配器
 */
public class MilavexSplashSource implements SplashAdSource {

    private RuntimeAdBridge.RuntimeAd thirdPartyAd;
    public int ratePrice;
    private AdReportData requestInfo;
    private SourceLoadListener listener;
    private MilavexAdUnit adUnit;
    public boolean lossReported;
    /**
     * Set by the first win or loss notice and never cleared in this class, so it also blocks
     * notices after a later load.
     */
    private boolean noticeSent;
    public boolean reserved;
    public int priority;

    @Override
    public String getSourceId() {
        return "milavex2";
    }

    public static SourceLoadListener getListener(MilavexSplashSource source) {
        return source.listener;
    }

    public static MilavexAdUnit getAdUnit(MilavexSplashSource source) {
        return source.adUnit;
    }

    @Override
    public boolean isReady() {
        return thirdPartyAd != null && thirdPartyAd.isAdReady();
    }

    @Override
    public void show(ViewGroup splashContainer) {
        if (thirdPartyAd != null) {
            thirdPartyAd.show(splashContainer);
        }
    }

    public double getEcpm() {
        return thirdPartyAd != null ? thirdPartyAd.getPriceAsDouble() : 0L;
    }

    @Override
    public int getRatePrice() {
        return ratePrice;
    }

    @Override
    public int getPrice() {
        return thirdPartyAd != null ? thirdPartyAd.getPrice() : 0;
    }

    public static AdReportData getRequestInfo(MilavexSplashSource source) {
        return source.requestInfo;
    }

    @SuppressWarnings("Duplicates")
    public void load(AdRequest request, long timeOut, SourceLoadListener listener) {
        this.listener = listener;
        // Any earlier ad is destroyed before a new one is created, so a repeated load does not
        // leave the old one alive.
        if (thirdPartyAd != null) {
            thirdPartyAd.destroyAd();
        }
        thirdPartyAd = RuntimeAdBridge.createAdImpl("splash");
        if (thirdPartyAd == null || request == null) {
            AdLog.info("MilaVexSplashSource2: no third-party impl, skip load");
            // When there is no implementation or no request, the error goes to the listener, which
            // must be a SplashAd2, and nothing is reported or loaded.
            if (this.listener != null) {
                ((SplashAd2) this.listener).onLoadError(this, AdError.ERROR_AD_NOT_INIT);
            }
            return;
        }
        requestInfo = new AdReportData(request, 1);
        RuntimeAdBridge.AdRequestParams params = new RuntimeAdBridge.AdRequestParams();
        params.adType = "splash";
        params.adId = request.getOtherCodeId();
        params.extOption = request.getExtOption();
        AdLog.debug("other: request " + params.adType + "----" + params.adId);
        if (request.getVideoMute() != null) {
            params.videoMute = request.getVideoMute();
        }
        params.timeOutMs = timeOut;
        LoadEventForwarder loadListener = new LoadEventForwarder(this);
        ShowEventForwarder showListener = new ShowEventForwarder(this);
        // The timestamp is set just before the request event, so the report carries the moment
        // loading starts.
        requestInfo.timestamp = System.currentTimeMillis();
        AdReporter.reportAdEvent("adv_request", requestInfo, getEcpm());
        thirdPartyAd.loadAd(MilaVexSdk.getInstance().getContext(), params, loadListener, showListener);

    }

    public void release() {
        if (thirdPartyAd != null) {
            thirdPartyAd.destroyAd();
            thirdPartyAd = null;
        }
        listener = null;
    }

    public void setAdUnit(MilavexAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    public void sendWinNotice(int secondPrice) {
        if (thirdPartyAd != null && !noticeSent) {
            noticeSent = true;
            thirdPartyAd.notifyWin(secondPrice);
            AdLog.debug("other: sendWinNotice: " + secondPrice);
        }
    }

    public void sendLossNotice(int secondPrice, String lossReason) {
        if (thirdPartyAd != null) {
            // lossReported is set on every loss call while an ad exists, even when an earlier win
            // or loss notice has already set noticeSent and nothing more is sent.
            lossReported = true;
            if (!noticeSent) {
                noticeSent = true;
                thirdPartyAd.notifyLoss(secondPrice, lossReason);
                AdLog.debug("other: sendLossNotice: " + secondPrice);
            }
        }
    }

}
