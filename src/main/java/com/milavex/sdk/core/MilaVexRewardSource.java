/*
 * Reward ad source that loads through a runtime bridge implementation and exposes its price,
 * readiness and display to a RewardAdCoordinator. load replaces any earlier bridge ad, reports the
 * request and starts loading with callbacks bound to this instance. Win and loss notices reach the
 * bridge ad at most once per instance between them. release destroys the ad and drops the
 * listener, after which getPrice is 0, isReady is false and attachActivity does nothing.
 */
package com.milavex.sdk.core;

import android.app.Activity;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class MilaVexRewardSource implements AdSource {

    private RuntimeAdBridge.RuntimeAd source;
    private RewardAdCoordinator listener;

    /**
     * Shared by sendWin and sendLoss, so whichever is called first sends the only notice.
     */
    private boolean noticeSent;
    private MilavexAdUnit adUnit;
    private AdReportData request;

    public boolean won;
    public boolean lost;
    public int priority;
    public int ratePrice;

    /**
     * These static getters let other classes in the package read the private listener, ad unit and
     * report data.
     */
    public static RewardAdCoordinator getListener(MilaVexRewardSource rewardSource) {
        return rewardSource.listener;
    }

    public static MilavexAdUnit getAdUnit(MilaVexRewardSource rewardSource) {
        return rewardSource.adUnit;
    }

    public static AdReportData getReportData(MilaVexRewardSource rewardSource) {
        return rewardSource.request;
    }

    public void release() {
        if (this.source != null) {
            this.source.destroyAd();
            source = null;
        }
        this.listener = null;
    }

    @Override
    public int getPrice() {
        return this.source != null ? this.source.getPrice() : 0;
    }

    @Override
    public int getRatePrice() {
        return this.ratePrice;
    }

    @Override
    public boolean isReady() {
        return this.source != null && source.isAdReady();
    }

    @Override
    public String getSourceId() {
        return "milavex2";
    }

    @Override
    public void attachActivity(Activity activity) {
        if (this.source != null) {
            source.showAd(activity);
        }
    }

    public void sendWin(int price) {
        if (this.source != null && !noticeSent) {
            noticeSent = true;
            source.notifyWin(price);
            AdLog.debug("other: sendWinNotice: " + price);
        }
    }

    public void sendLoss(int winPrice, String reason) {
        if (this.source != null) {
            // lost is set whenever a bridge ad exists, even after a win notice went out, while the
            // notice itself is still sent at most once.
            this.lost = true;
            if (!noticeSent) {
                noticeSent = true;
                source.notifyLoss(winPrice, reason);
                AdLog.debug("other: sendLossNotice: " + winPrice);
            }
        }
    }

    public void load(AdRequest adRequest, long timeOutMS, RewardAdCoordinator listener) {
        // Stored first so the failure path below can report to it.
        this.listener = listener;
        // The previous bridge ad is destroyed before being replaced, so repeated loads do not
        // leave an earlier ad alive.
        if (this.source != null) {
            this.source.destroyAd();
        }
        this.source = RuntimeAdBridge.createAdImpl("reward");
        // A missing bridge implementation or request ends the load with ERROR_AD_NOT_INIT to the
        // listener, if one is set, and no request report is sent.
        if (this.source == null || adRequest == null) {
            AdLog.info("MilaVexRewardSource2: no third-party impl, skip load");
            RewardAdCoordinator listener2 = this.listener;
            if (listener2 != null) {
                listener2.onLoadFail(this, AdError.ERROR_AD_NOT_INIT);
                return;
            }
            return;
        }
        this.request = new AdReportData(adRequest, 5);
        RuntimeAdBridge.AdRequestParams params = new RuntimeAdBridge.AdRequestParams();
        params.adType = "reward";
        params.adId = adRequest.getOtherCodeId();
        params.extOption = adRequest.getExtOption();
        params.timeOutMs = timeOutMS;
        AdLog.debug("other: request " + params.adType + "----" + params.adId);
        SuccessCallback callback = new SuccessCallback(this);
        AdEventListener2 adListener = new AdEventListener2(this);//广告加载对应句柄

        //上报
        request.timestamp = System.currentTimeMillis();
        // The adv_request event gets the report data just stamped with the current time, together
        // with the bridge ad's rate.
        AdReportUtil.reportAdEvent("adv_request", this.request, getRate());

        this.source.loadAd(MilaVexSdk.getInstance().getContext(), params, callback, adListener);
    }

    public double getRate() {
        return this.source != null ? source.getPriceAsDouble() : 0;
    }

    public void setAdUnit(MilavexAdUnit adUnit) {
        this.adUnit = adUnit;
    }

}
