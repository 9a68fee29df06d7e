/*
 * Adapts an interstitial ad created through RuntimeAdBridge to the AdSource3 interface. loadAd
 * replaces any previous ad, builds request parameters from the AdRequest, reports an "adv_request"
 * event and loads against the current top activity. InterstitialLoadListener and AdPlayCallback
 * receive the results, while failures before loading go straight to the coordinator's onLoadFail.
 * Win and loss notices share one notified flag, so only the first of them reaches the ad. The
 * static getters give the callback classes access to the listener, the request report data and the
 * ad unit.
 */
package com.milavex.sdk.core;

import android.app.Activity;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.manager.AdLifecycleManager;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class MilavexInterstitialSource implements AdSource3 {
    private RuntimeAdBridge.RuntimeAd source;
    private InterstitialAdCoordinator listener;
    /**
     * Set by whichever of sendWinNotice or sendLossNotice runs first with a source present, and it
     * blocks any further notice.
     */
    private boolean notified;
    private AdReportData requestInfo;
    public boolean muted;
    public int orientation;
    public int ratePrice;
    /**
     * Set by sendLossNotice whenever a source exists, even when a notice was already sent earlier.
     */
    public boolean lost;
    private MilavexAdUnit adUnit;

    public double getBidPrice() {
        // Returns 0 when no ad exists, for example before loadAd or after release.
        return this.source != null ? this.source.getPriceAsDouble() : (double) 0;
    }


    public void sendWinNotice(int price) {
        if (this.source != null && !this.notified) {
            this.notified = true;
            this.source.notifyWin(price);
            AdLog.debug("other: sendWinNotice: " + price);
        }

    }

    public void sendLossNotice(int price, String adn) {
        if (this.source != null) {
            this.lost = true;
            if (!this.notified) {
                this.notified = true;
                this.source.notifyLoss(price, adn);
                AdLog.debug("other: sendLossNotice: " + price);
            }
        }

    }

    @Override
    public int getRatePrice() {
        return this.ratePrice;
    }

    @Override
    public int getPrice() {
        return this.source != null ? this.source.getPrice() : 0;
    }

    @Override
    public String getSourceId() {
        return "milavex2";
    }

    @Override
    public void show(Activity activity) {
        if (this.source != null) {
            this.source.showAd(activity);
        }

    }

    /**
     * Destroys the ad and drops the listener, so later getListener calls return null; a second
     * call finds source null and only clears the listener.
     */
    public void release() {
        if (this.source != null) {
            this.source.destroyAd();
            this.source = null;
        }

        this.listener = null;
    }

    @Override
    public boolean isReady() {
        return this.source != null && this.source.isAdReady();
    }

    public void loadAd(AdRequest request, long timeOutMs, InterstitialAdCoordinator listener) {
        this.listener = listener;
        // The previous ad is destroyed before being replaced, so this object holds at most one
        // runtime ad.
        if (this.source != null) {
            this.source.destroyAd();
        }

        this.source = RuntimeAdBridge.createAdImpl("interstitial");
        // The else branch is reached when the bridge gives no implementation or the request is
        // null, and it reports ERROR_AD_NOT_INIT.
        if (this.source != null && request != null) {
            this.requestInfo = new AdReportData(request, 2);
            RuntimeAdBridge.AdRequestParams params = new RuntimeAdBridge.AdRequestParams();
            params.adType = "interstitial";
            params.adId = request.getOtherCodeId();
            params.extOption = request.getExtOption();
            AdLog.debug("other: request " + params.adType + "----" + params.adId);
            // videoMute is copied only when the request sets it; otherwise the params keep their
            // own default.
            if (request.getVideoMute() != null) {
                params.videoMute = request.getVideoMute();
            }

            params.timeOutMs = timeOutMs;
            params.orientation = request.getOrientation();
            InterstitialLoadListener loaded = new InterstitialLoadListener(this);
            AdPlayCallback played = new AdPlayCallback(this);
            // The timestamp is taken just before the adv_request report, which carries getBidPrice
            // of the newly created ad.
            this.requestInfo.timestamp = System.currentTimeMillis();
            AdReportUtil.reportAdEvent("adv_request", this.requestInfo, this.getBidPrice());
            Activity topActivity = AdLifecycleManager.getTopActivity();
            // Loading needs a live activity; without one the coordinator gets
            // ERROR_AD_ACTIVITY_IS_NULL, and the created ad is kept but never loaded.
            if (AdLifecycleManager.isAlive(topActivity)) {
                this.source.loadAd(topActivity, params, loaded, played);
            } else if (this.listener != null) {
                this.listener.onLoadFail(this, AdError.ERROR_AD_ACTIVITY_IS_NULL);
            }
        } else {
            AdLog.log("MilaVexInterstitialSource2: no third-party impl, skip load");
            if (this.listener != null) {
                this.listener.onLoadFail(this, AdError.ERROR_AD_NOT_INIT);
            }
        }

    }

    public void setAdUnit(MilavexAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    public static InterstitialAdCoordinator getListener(MilavexInterstitialSource theIns) {
        return theIns.listener;
    }

    public static AdReportData getRequestInfo(MilavexInterstitialSource theIns) {
        return theIns.requestInfo;
    }

    public static MilavexAdUnit getAdUnit(MilavexInterstitialSource theIns) {
        return theIns.adUnit;
    }
}
