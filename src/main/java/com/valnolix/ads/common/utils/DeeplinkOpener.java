/*
 * Handles an ad click by first trying the deeplink held in adInfo.subtitle and then, when
 * adInfo.tag is non-empty, opening the landing page in ValnoLixWebActivity. A started deeplink
 * hands off to DeeplinkCheckTask on a new Timer and returns without the landing page; a deeplink
 * that cannot be parsed, resolved or started fires fail trackers and falls through to the landing
 * page. The click width and height from the interaction event travel with every tracking event.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Pair;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.track.TrackingEvent;
import com.valnolix.ads.common.track.TrackingManager;
import com.valnolix.ads.common.track.event.DeeplinkTrackingEvent;
import com.valnolix.ads.common.track.event.InteractionTrackingEvent;
import com.valnolix.ads.core.interfaces.AdNavigationCallback;
import com.valnolix.ads.core.modle.AdInfo;
import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.modle.ConfigHolder;
import com.valnolix.ads.core.ui.ValnoLixWebActivity;

import java.util.ArrayList;
import java.util.Timer;

public final class DeeplinkOpener {

    public static void openDeeplink(Context context, AdItem adItem, InteractionTrackingEvent interactionTrackingEvent, AdNavigationCallback adNavigationCallback) {
        if (context == null || adItem == null) {
            return;
        }
        Integer num = 0;
        // Without an interaction event the size defaults to 0×0.
        Pair pair = interactionTrackingEvent == null ? new Pair(num, num) : new Pair(interactionTrackingEvent.width, interactionTrackingEvent.height);
        if (!JsonUtils.isNullString(adItem.adInfo.subtitle)) {
            // Code 7 is sent before any launch attempt, whatever its outcome.
            AdRequestUtils.sendIfNetworkConnected(7, adItem.requestId, AdRequestUtils.buildAdParams(adItem));
            String deeplinkUrl = adItem.adInfo.subtitle;
            ArrayList cachedList = AppUtils.cachedList;
            // Each break fail skips the successful-launch return and lands on the fail tracking
            // after this block, which then falls through to the landing page.
            fail:
            if (!JsonUtils.isNullString(deeplinkUrl)) {
                Intent intent;
                try {
                    intent = AppUtils.parseIntent(deeplinkUrl);
                } catch (Exception e) {
                    AdLog.debug("deeplink fail, because target app not installed");
                    break fail;
                }
                if (intent == null) {
                    break fail;
                }
                // Give up when no activity can handle the intent
                try {
                    PackageManager packageManager = context.getPackageManager();
                    // Resolution is tried first with the 65536 flag and then with no flags; only
                    // when both find nothing is the launch abandoned.
                    if (packageManager.resolveActivity(intent, 65536) == null
                            && packageManager.resolveActivity(intent, 0) == null) {
                        break fail;
                    }
                } catch (Exception e) {
                    break fail;
                }
                try {
                    boolean intercept = ConfigHolder.getInstance().launchInterceptEnabled && !deeplinkUrl.startsWith("market://");
                    if (deeplinkUrl.startsWith("http")) {
                        intent.addCategory("android.intent.category.BROWSABLE");
                    }
                    // startActivity is skipped only when tryLaunch is attempted and returns true.
                    if (!intercept || deeplinkUrl.startsWith("http") || !LaunchInterceptor.tryLaunch(context, intent)) {
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    AdLog.debug("deeplink fail, because target app not installed");
                    break fail;
                }
                Timer timer = new Timer();
                // The first check runs after 50 ms and then every 100 ms, so with
                // DeeplinkCheckTask's limit of 50 counted checks a deeplink is judged within about
                // 5 seconds; that task cancels this timer itself.
                timer.schedule(new DeeplinkCheckTask(context, adItem, timer, pair, adNavigationCallback), 50L, 100L);
                return;
            }
            TrackingEvent deeplinkTrackingEvent = new DeeplinkTrackingEvent(adItem.requestId, "deeplink_fail");
            deeplinkTrackingEvent.width = (Integer) pair.first;
            deeplinkTrackingEvent.height = (Integer) pair.second;
            TrackingManager.track(adItem.resources.failTrackers, deeplinkTrackingEvent);
            AdRequestUtils.sendIfNetworkConnected(9, adItem.requestId, AdRequestUtils.buildAdParams(adItem));
        }
        AdInfo adInfo = adItem.adInfo;
        // A null adInfo or an empty tag counts as no landing page, and nothing more happens.
        if (JsonUtils.isNullString(adInfo != null && !JsonUtils.isNullString(adInfo.tag) ? adItem.adInfo.tag : "")) {
            return;
        }
        // A null navigation callback stays null instead of being wrapped.
        ValnoLixWebActivity.startLandingPage(context, adItem, null, adNavigationCallback == null ? null : new NavigationCallbackWrapper(adNavigationCallback));
    }
}
