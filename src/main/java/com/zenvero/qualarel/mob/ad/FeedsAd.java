/*
 * Feed-placement template ad that rejects containers narrower than a configured fraction of the
 * screen width in dp, both in the scene check and when building the view. If the container is wide
 * enough, createAdView builds a FeedsAdView. Exposure is found by polling: scheduleExposureCheck
 * starts checkExposure2, which re-polls every 500 ms while the view is off screen. Once the view
 * is visible, it waits refreshDelay before doExposure checks again and calls checkExposure, and if
 * the view has left the screen polling resumes. Polling stops once the ad is destroyed or exposed,
 * or when the view or handler is missing.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.mob.view.BaseAdView;
import com.zenvero.qualarel.mob.view.FeedsAdView;

import k3.DebugLog2;
import k3.ErrorLogger;
import m3.AdListener;
import qualarel.core.AdLoadParams;
import w3.AdConfig;
import qualarel.support.ActivityResolver;
import qualarel.support.AdHandler;
import qualarel.support.ViewUtils;

public class FeedsAd extends TemplateAd {

    public FeedsAd(Context context, AdLoadParams requestParams, AdListener listener,
                   LoadCompletionHandler completionHandler, String spaceId) {
        super(context, spaceId, BidRequestEntity.SpaceScene.feeds, requestParams, listener, completionHandler);
    }

    @Override
    public final boolean isValidScene() {
        try {
            // The width values -1 and -2, and a missing activity, skip the width rule and pass the
            // scene.
            if (width == -1 || width == -2) return true;
            Activity activity = activityRef != null ? activityRef.get() : null;
            if (activity == null) return true;
            double containerWidth = width;
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
            // Pixels divided by density give dp: 1080 px at density 3.0 gives 360, so a ratio r
            // rejects containers narrower than 360·r.
            int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            if (containerWidth < screenWidth * AdConfig.minWidthRatio) {
                DebugLog2.debug("feedsAd: containerWidth=" + width + " too small");
                return false;
            }
            return true;
        } catch (Throwable th) {
            ErrorLogger.error("FeedsAd", th);
            // A failure during the check lets the scene pass rather than blocking the ad.
            return true;
        }
    }

    public final void checkExposure2() {
        try {
            if (isDestroyed || isExposed) return;
            BaseAdView adView = this.adView;
            if(adView == null) return;
            if(isExposed) return;
            if (ViewUtils.isVisibleOnScreen(adView)) {
                Runnable runnable = this::doExposure;
                // Waits refreshDelay so doExposure can confirm the view is still visible after
                // that time.
                long delay = refreshDelay;
                if (!isDestroyed) {
                    AdHandler handler = this.handler;
                    if (handler != null) {
                        handler.postDelayed(runnable, delay);
                    }
                }
            } else {
                Runnable runnable = this::checkExposure2;
                if (!isDestroyed) {
                    AdHandler handler = this.handler;
                    if (handler != null) {
                        // The view is off screen, so it is checked again after 500 ms.
                        handler.postDelayed(runnable, 500L);
                    }
                }
            }
        } catch (Throwable th) {
            ErrorLogger.error("FeedsAd", th);
        }
    }


    public final void doExposure() {
        if(isDestroyed) return;
        if (isExposed) return;
        BaseAdView adView = this.adView;
        if (adView == null) return;

        // Second visibility check after the delay; exposure counts only if the view is still on
        // screen.
        if (ViewUtils.isVisibleOnScreen(adView)) {
            DebugLog2.debug("feedsAdView doExposure");
            checkExposure();
        }else {
            Runnable runnable = this::checkExposure2;
            if (!isDestroyed) {
                AdHandler handler = this.handler;
                if (handler != null) {
                    handler.postDelayed(runnable, 500L);
                }
            }
        }
    }

    @Override
    public final void scheduleExposureCheck() {
        try {
            // Base scheduling runs first, then feed-specific polling starts.
            super.scheduleExposureCheck();
            checkExposure2();
        }catch (Throwable th){
            ErrorLogger.error("FeedsAd", th);
        }
    }

    @Override
    public final void showInContainer(ViewGroup container) {
        showInGroup(null, container);
    }

    @Override
    public final void createAdView(TemplateAd templateAd) {
        try {
            // Nothing is rendered until the response, params and loader all exist.
            if(adResponse == null || requestParams == null || loader == null) return;

            DebugLog2.debug("feedsAdView renderView " + requestId);
            // Context sources are tried in order: the held activity, the weak reference, the top
            // activity, then the tracking context.
            Context context = activity;
            if(context == null && activityRef != null) context = activityRef.get();
            if(context == null) context = ActivityResolver.getTopActivity();
            if(context == null && tracking != null) context = tracking.context;
            if(context == null) {
                DebugLog2.warn("QUALAREL", "feedsAdView renderView error: context is null");
                return;
            }

            int mWidth = width;
            if (mWidth != -1 && mWidth != -2) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                int screenWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
                // Applies the same width rule as isValidScene against the resolved context; a
                // narrow container is reported through onContainerSmall and no view is built.
                if (mWidth < screenWidth * AdConfig.minWidthRatio) {
                    templateAd.onContainerSmall();
                    return;
                }
            }

            FeedsAdView feedsAdView = new FeedsAdView(context, requestParams, adResponse, loader,
                    width, height, templateAd);
            // adView is replaced only after construction succeeds, so a throwing constructor
            // leaves the previous view in place.
            this.adView = feedsAdView;
        } catch (Throwable th) {
            ErrorLogger.error("FeedsAd", th);
        }
    }
}
