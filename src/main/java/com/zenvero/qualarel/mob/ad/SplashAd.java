package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Context;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.mob.view.SplashAdView;
import com.zenvero.qualarel.util.DeviceUtils;

import config.AdConfig;
import qualarel.core.AdLoadParams;
import listener.AdListener;
import log.DebugLog2;
import log.ErrorLogger;
import qualarel.support.ActivityUtils;

/**
 * 开屏广告：继承自TemplateAd
 */
public class SplashAd extends TemplateAd {

    /**
     * Loads a splash ad. Records the resolved splash load timeout as a string device param.
     * loadParams must be non-null here, unlike in LoadCompletionHandler.create.
     */
    public SplashAd(
            Context context,
            AdLoadParams loadParams,
            AdListener adListener,
            LoadCompletionHandler loadCompletion,
            String logId) {
        super(context, logId, BidRequestEntity.SpaceScene.splash, loadParams, adListener, loadCompletion);
        DeviceUtils.putParam(
                "splashLoadTimeout",
                "" + AdConfig.getLoadTimeout(BidRequestEntity.SpaceScene.splash, loadParams.timeout)
        );
    }

    /**
     * Chooses what the countdown does after a click. With no response body the behavior stays 0.
     * With a body but no splash config it defaults to PAUSE_COUNT_DOWN. Any failure while reading
     * the config resets it to 0.
     */
    @Override
    public final void onClick() {
        super.onClick();
        if (adResponse == null) return;
        int redirectBehavior = 0;
        try {
            if (adResponse.response != null) {
                redirectBehavior = AdsTemplate.SplashBehavior.PAUSE_COUNT_DOWN.getValue();
                AdResponse2.SplashConfig splashConfig = AdDataUtil.getSplashConfig(adResponse.response);
                if (splashConfig != null) {
                    redirectBehavior = splashConfig.redirectBehavior;
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("AdDataUtil.getSplashScreenRedirectBehavior", e);
            redirectBehavior = 0;
        }
        // 继续倒计时 ==> isLoaded = true; 暂停倒计时 ==> isLoaded = false
        if (redirectBehavior == AdsTemplate.SplashBehavior.CLOSE_NONE.getValue()) {
            // A value matching none of the three behaviors leaves isLoaded unchanged.
            closeAd();
        } else if (redirectBehavior == AdsTemplate.SplashBehavior.PAUSE_COUNT_DOWN.getValue()) {
            isLoaded = false;
        } else if (redirectBehavior == AdsTemplate.SplashBehavior.COUNT_DOWN_CONTINUE.getValue()) {
            isLoaded = true;
        }

    }

    /**
     * isLoaded doubles as the "countdown continues" flag set in onClick. When it is false the
     * inherited pause runs. When it is true only the view's playback pauses.
     */
    @Override
    public final void pauseAd() {
        if (!isLoaded) {
            super.pauseAd();
        } else {
            if (adView != null) {
                adView.pausePlayback();
            }
        }
    }

    /**
     * Mirrors pauseAd, so both must key off the same flag.
     */
    @Override
    public final void resumeAd() {
        if (!isLoaded) {
            super.resumeAd();
        } else {
            if (adView != null) {
                adView.resumeVideo();
            }
        }
    }

    /**
     * 创建 SplashAdView 实例
     */
    @Override
    public final void createAdView(TemplateAd ad) {
        // Failures are logged and swallowed. Callers must check adView rather than rely on an
        // exception.
        try {
            if (adResponse != null && requestParams != null && loader != null) {
                DebugLog2.debug("splashAd renderView");
                // Prefers the directly held activity and falls back to activityRef. The view is
                // built only for a live activity; otherwise adView keeps its previous value.
                Activity activity = this.activity;
                if (activity == null && activityRef != null) {
                    activity = (Activity) activityRef.get();
                }
                if (activity == null) {
                    DebugLog2.warn("QUALAREL", "splashAd renderView error: activity is null");
                    return;
                }
                if (!ActivityUtils.isAlive(activity)) {
                    DebugLog2.warn("QUALAREL", "splashAd renderView error: activity is not alive");
                    return;
                }
                adView = new SplashAdView(activity, requestParams, adResponse, loader, ad);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("SplashAd", e);
        }
    }
}
