/*
 * Watches one view and reports a single change of its visibility. Layout and scroll events from
 * its ViewTreeObserver, plus VisibilityPollTask while forceCheck is set, all call checkVisibility,
 * which compares ViewUtils.isViewVisible with the last known state. The first change fires the
 * callback with false as its second argument, and release then detaches everything, so later
 * events do nothing.
 */
package com.valnolix.ads.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.valnolix.ads.common.log.AdLog;

public final class ViewVisibleListener implements ViewTreeObserver.OnGlobalLayoutListener, ViewTreeObserver.OnScrollChangedListener {

    public final View view;
    public Handler handler;
    /**
     * Starts at 1 and is advanced only by VisibilityPollTask, where it bounds how long polling
     * lasts.
     */
    public int pollCount = 1;
    public final VisibilityCallback callback;
    /**
     * Starts false, so only a transition to visible can trigger the first report; a view that
     * stays hidden never fires from here.
     */
    public boolean lastVisible = false;
    public long lastCheckTime = 0L;
    public boolean released = false;
    public boolean forceCheck = false;
    public String tag;
    public long pollIntervalMs = 100L;
    public VisibilityPollTask pollTask;


    public ViewVisibleListener(View view, VisibilityCallback callback) {
        this.view = view;
        this.callback = callback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void checkVisibility() {
        if (this.released) {
            return;
        }
        long now = System.currentTimeMillis();
        // Throttles to one check per 100 ms unless forceCheck is set; e.g. a scroll 40 ms after
        // the previous check is ignored.
        if (now - this.lastCheckTime < 100L && !forceCheck) {
            return;
        }
        this.lastCheckTime = now;
        try {
            View currentView = this.view;
            VisibilityCallback currentCallback = this.callback;
            if (currentView == null || currentCallback == null) {
                release();
                return;
            }
            boolean visible = ViewUtils.isViewVisible(currentView);
            if (visible != this.lastVisible) {
                AdLog.debug("check polling " + this.pollCount + "; currentState " + visible);
                this.lastVisible = visible;
                currentCallback.onVisibilityChanged(visible, false);
                // Releasing right after the first change makes the report one-shot.
                release();
            }
        } catch (Exception e) {
            Log.e("ViewVisibleListener", "Error checking visibility", e);
            release();
        }
    }

    @Override
    public void onGlobalLayout() {
        checkVisibility();
    }

    @Override
    public void onScrollChanged() {
        checkVisibility();
    }


    /**
     * The released flag makes this safe to call twice. It removes the poll task and the observer
     * listeners (only while the observer is alive) and nulls the handler so pending posts cannot
     * reschedule.
     */
    public void release() {
        if (released) {
            return;
        }
        Log.d("ViewVisibleListener", "do release ");
        this.released = true;
        try {
            if (this.handler != null && this.pollTask != null) {
                this.handler.removeCallbacks(this.pollTask);
            }
            if (this.view != null) {
                ViewTreeObserver observer = this.view.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnScrollChangedListener(this);
                    observer.removeOnGlobalLayoutListener(this);
                }
            }
            if (this.handler != null) {
                this.handler.removeCallbacksAndMessages(null);
                this.handler = null;
            }
            this.pollTask = null;
        } catch (Exception e) {
            Log.e("ViewVisibleListener", "Error releasing listener", e);
        }
    }
}
