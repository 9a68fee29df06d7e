/*
 * Interstitial template ad that builds a PopupAdView only when a live activity is at hand. On a
 * click it reads the redirect behavior from the ad settings and either closes the ad or sets
 * isLoaded. pauseAd and resumeAd read isLoaded to choose: true drives the view's playback
 * directly, and false defers to the base class.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Context;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate$SplashBehavior;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.mob.view.BaseAdView;
import com.zenvero.qualarel.mob.view.PopupAdView;

import k3.DebugLog2;
import k3.ErrorLogger;
import m3.AdListener;
import qualarel.core.AdLoadParams;
import qualarel.support.ActivityUtils;

/**
 * TEMPLATE 类型：弹窗广告 (Interstitial Ad)。
 */
public class PopupAd extends TemplateAd {

    public PopupAd(Context context, AdLoadParams requestParams, AdListener listener,
            LoadCompletionHandler completionHandler, String spaceId) {
        // Registers under the interstitial scene.
        super(context, spaceId, BidRequestEntity.SpaceScene.interstitial, requestParams, listener, completionHandler);
    }


    @Override
    public final void onClick() {
        super.onClick();
        if (adResponse == null) return;

        // Stays 0 when the response, ads bean or settings are missing or reading them throws; a
        // value matching none of the three behaviors leaves isLoaded unchanged.
        int redirectBehavior = 0;
        AdResponse2 adsBean = adResponse.response;
        if (adsBean != null) {
            try {
                AdResponse2.AdSettings2 settings = AdDataUtil.getSettings(adsBean);
                if (settings != null) {
                    redirectBehavior = settings.redirectBehavior;
                }
            } catch (Throwable th) {
                ErrorLogger.error("AdDataUtil.getInterstitialRedirectBehavior", th);
            }
        }

        // The setting is compared with each behavior's numeric value, not with the enum itself.
        if (redirectBehavior == AdsTemplate$SplashBehavior.CLOSE_NONE.getValue()) {
            closeAd();
        } else if (redirectBehavior == AdsTemplate$SplashBehavior.PAUSE_COUNT_DOWN.getValue()) {
            isLoaded = false;
        } else if (redirectBehavior == AdsTemplate$SplashBehavior.COUNT_DOWN_CONTINUE.getValue()) {
            isLoaded = true;
        }
    }

    @Override
    public final void pauseAd() {
        // isLoaded, as set by onClick, picks the path: true pauses the view's playback directly,
        // false lets the base class pause.
        if (isLoaded) {
            BaseAdView adView = this.adView;
            if (adView != null) adView.pausePlayback();
        } else {
            super.pauseAd();
        }
    }

    @Override
    public final void resumeAd() {
        if (isLoaded) {
            BaseAdView adView = this.adView;
            if (adView != null) adView.resumeVideo();
        } else {
            super.resumeAd();
        }
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        try {
            if(adResponse == null || requestParams == null || loader == null) return;
            // Only the held activity or its weak reference is used, since an interstitial needs a
            // real activity rather than any context.
            Activity context = this.activity;
            if (context == null && activityRef != null) context = activityRef.get();
            if(context == null) {
                DebugLog2.warn("QUALAREL", "PopupAd renderView error: activity is null");
                return;
            }
            // A finishing or destroyed activity gets no view, and adView keeps its previous value.
            if(!ActivityUtils.isAlive(context)) {
                DebugLog2.warn("QUALAREL", "PopupAd renderView error: activity is not alive");
                return;
            }
            PopupAdView popupAdView = new PopupAdView(context, requestParams, adResponse, loader, templateAd);
            this.adView = popupAdView;
            DebugLog2.debug("PopupAd renderView");
        } catch (Throwable th) {
            ErrorLogger.error("PopupAd", th);
        }
    }
}
