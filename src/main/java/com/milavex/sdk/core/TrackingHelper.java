/*
 * Fires the tracking URLs attached to an ad unit for an event. trackEvent decides which URLs go
 * out: normally every tracker for the event, plus the extra show URLs for a show event. For a
 * dpStatus 4 unit with extension data, only the deeplink success event sends anything, as click
 * trackers built from the deeplink click URLs plus a delayed task. sendTracker then fills in
 * macros and hands each URL to TrackManager.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.share.common.track.AdTracker;
import com.milavex.sdk.share.common.track.TrackManager;

import java.util.List;
import java.util.Random;

/** 追踪上报逻辑 */
public abstract class TrackingHelper {

    /**
     * Fire ad tracker events (render, show, click, etc.)
     */
    public static void trackEvent(MilavexAdUnit adUnit, String eventType) {
        if (adUnit == null || TextUtils.isEmpty(eventType)) {
            return;
        }
        List<TrackingUrlTracker> trackingUrls = adUnit.getAdTracker(eventType);
        // Nothing at all is sent when the ad unit has no tracker list for this event, including
        // the extra show or deeplink URLs.
        if (trackingUrls != null) {
            // In this branch the event's own trackers are not sent; any event other than deeplink
            // success sends nothing.
            if (adUnit.dpStatus == 4 && adUnit.unitExt != null) {
                if ("open_deeplink_success".equals(eventType)) {
                    for (String url : (List<String>) adUnit.unitExt.deeplinkClickUrls) {
                        TrackingUrlTracker tracker = new TrackingUrlTracker(url, "click", adUnit.getRequest_id(), adUnit.getAd_type(), true);
                        sendTracker(tracker, adUnit, false);
                    }
                    // The delayed task runs after a random 100 to 599 ms.
                    ThreadUtils.postDelayed(new DelayedTrackTask(adUnit, eventType, false), new Random().nextInt(500) + 100);
                }
            } else {
                for (TrackingUrlTracker tracker : trackingUrls) {
                    sendTracker(tracker, adUnit, false);
                }
                if ("show".equals(eventType) && adUnit.unitExt != null) {
                    for (String url : (List<String>) adUnit.unitExt.showUrls) {
                        TrackingUrlTracker tracker = new TrackingUrlTracker(url, eventType, adUnit.getRequest_id(), adUnit.getAd_type(), true);
                        sendTracker(tracker, adUnit, false);
                    }
                }
            }
        }
    }

    /**
     * Send a tracking event via TrackManager
     */
    public static void sendTracker(AdTracker tracker, MilavexAdUnit adUnit, boolean force) {
        // Only trackers whose message type is TRACKING_URL are sent.
        if (tracker == null || tracker.getMessageType() != AdTracker.MessageType.TRACKING_URL) {
            return;
        }
        // A tracker already marked as tracked is skipped unless force is set.
        if (tracker.isTracked() && !force) {
            return;
        }
        String url = tracker.getUrl();
        AdLog.info("--------sendTrackEvent trackingUrl1: " + tracker.getEvent() + " " + url);
        if (tracker instanceof TrackingUrlTracker && ((TrackingUrlTracker) tracker).enabled) {
            // For trackers flagged enabled, the _PRICE_ placeholder becomes 0 before the ad unit's
            // common macros are applied.
            url = url.replace("_PRICE_", "0");
        }
        if (adUnit != null) {
            url = adUnit.getMacroCommon().replaceMacros(url);
        }
        // The substituted URL is stored back on the tracker and also given to the
        // MacroTrackListener.
        tracker.setUrl(url);
        TrackManager.send(tracker, null, force, true, new MacroTrackListener(null, adUnit, url));
    }
}
