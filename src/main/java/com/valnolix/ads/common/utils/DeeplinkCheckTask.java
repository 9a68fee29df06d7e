/*
 * Polls on a Timer, after a deeplink launch, a check built from AppUtils.isAppInBackground and
 * LifecycleManager's foreground flag, and reports the deeplink outcome once. Each run counts
 * itself; the first run whose check passes, or the run after 50 counted checks, calls
 * onDeeplinkResult. That method cancels the timer and this task, fires success or fail trackers
 * carrying the click size from targetPair, sends event code 8 or 9, and on success posts
 * NavigationFinishedTask to the main handler.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.util.Pair;

import com.valnolix.ads.common.lifecycle.LifecycleManager;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.track.TrackingEvent;
import com.valnolix.ads.common.track.TrackingManager;
import com.valnolix.ads.common.track.event.DeeplinkTrackingEvent;
import com.valnolix.ads.core.interfaces.AdNavigationCallback;
import com.valnolix.ads.core.modle.AdItem;

import java.util.Timer;
import java.util.TimerTask;

public final class DeeplinkCheckTask extends TimerTask {
    public final AdItem adModel;
    /**
     * Raised by each run that finds fewer than 50 checks done; it is compared before it is
     * incremented.
     */
    public int checkCount;
    public final Context context;
    /**
     * Set by the first onDeeplinkResult call; any later call still cancels but sends no second
     * report.
     */
    public boolean deeplinkReported;
    public final AdNavigationCallback navigationCallback;
    /**
     * Click width and height, copied into each tracking event; both members are cast to Integer.
     */
    public final Pair targetPair;
    public final Timer timer;

    public DeeplinkCheckTask(Context context, AdItem adItem, Timer timer, Pair<Integer, Integer> pair, AdNavigationCallback adNavigationCallback) {
        this.context = AppUtils.getSafeContext(context);
        this.adModel = adItem;
        this.timer = timer;
        this.targetPair = pair;
        this.navigationCallback = adNavigationCallback;
    }

    public final void onDeeplinkResult(boolean success) {
        // The Timer and this task are both cancelled so no further run fires; with a null timer,
        // cancel() alone stops this task.
        if (this.timer != null) {
            this.timer.cancel();
        }
        cancel();
        AdLog.error("--------deeplink cancel timer ");
        if (this.deeplinkReported) {
            AdLog.error("--------deeplink 不需要重复上报 ");
            return;
        }
        this.deeplinkReported = true;
        if (success) {
            AdLog.error("--------deeplink 目标app已安装 ,调起成功 ");
            TrackingEvent deeplinkTrackingEvent = new DeeplinkTrackingEvent(this.adModel.requestId, "deeplink_success");
            deeplinkTrackingEvent.width = (Integer) this.targetPair.first;
            deeplinkTrackingEvent.height = (Integer) this.targetPair.second;
            TrackingManager.track(this.adModel.resources.successTrackers, deeplinkTrackingEvent);
            AdItem adItem = this.adModel;
            AdRequestUtils.sendIfNetworkConnected(8, adItem.requestId, AdRequestUtils.buildAdParams(adItem));
            if (this.navigationCallback != null) {
                try {
                    // Posted to the main handler because run executes on the Timer's thread; a
                    // failed post is only logged and the trackers have already fired.
                    ThreadUtils.mainHandler.post(new NavigationFinishedTask(this));
                    return;
                } catch (Exception e) {
                    AdLog.error("post callback to UI thread error: " + e.getMessage());
                    return;
                }
            }
            return;
        }
        AdLog.error("--------deeplink 目标app已安装 ,但是调起失败 ");
        TrackingEvent deeplinkTrackingEvent2 = new DeeplinkTrackingEvent(this.adModel.requestId, "deeplink_fail");
        deeplinkTrackingEvent2.width = (Integer) this.targetPair.first;
        deeplinkTrackingEvent2.height = (Integer) this.targetPair.second;
        TrackingManager.track(this.adModel.resources.failTrackers, deeplinkTrackingEvent2);
        AdItem adItem2 = this.adModel;
        AdRequestUtils.sendIfNetworkConnected(9, adItem2.requestId, AdRequestUtils.buildAdParams(adItem2));
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        try {
            boolean isAppInBackground = AppUtils.isAppInBackground(this.context);
            // The check passes when either source is true, and only a passing check ends polling
            // early.
            if (isAppInBackground || LifecycleManager.getInstance().foreground.get()) {
                isAppInBackground = true;
            }
            // After 50 counted runs the next run reports the current check as final, so a check
            // that never passes ends as a failure.
            if (this.checkCount >= 50) {
                onDeeplinkResult(isAppInBackground);
                return;
            }
            AdLog.error("--------deeplink 应用是否在后台 " + isAppInBackground + "; count " + this.checkCount);
            this.checkCount++;
            if (isAppInBackground) {
                onDeeplinkResult(true);
            }
        } catch (Exception e) {
            // An exception leaves the timer running, so the next tick tries again.
            e.printStackTrace();
        }
    }
}
