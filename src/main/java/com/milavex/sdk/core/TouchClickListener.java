/*
 * Turns a touch gesture on a view into a click. On release, it records the press and release
 * events as click macros on the ad unit and then runs the callback. It consumes every touch event
 * while an ad unit is set, and ignores touches when the unit is null.
 */
package com.milavex.sdk.core;

import android.view.MotionEvent;
import android.view.View;

import com.milavex.sdk.base.models.MilavexAdUnit;

class TouchClickListener implements View.OnTouchListener {
    final MilavexAdUnit unit;

    final String tag;
    final Runnable callback;

    private MotionEvent lastDownEvent;

    public TouchClickListener(MilavexAdUnit milavexAdUnit, String str, Runnable runnable) {
        this.unit = milavexAdUnit;
        this.tag = str;
        this.callback = runnable;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.unit == null) {
            return false;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The event is copied with obtain because the framework may recycle the original
            // object after dispatch.
            lastDownEvent = MotionEvent.obtain(motionEvent);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // With no recorded press, the release event is used for both the press and the
            // release.
            if (lastDownEvent == null) {
                lastDownEvent = motionEvent;
            }
            // A failure while setting the macros is only logged, and the callback still runs.
            try {
                this.unit.getMacroCommon().setClickEvents(lastDownEvent, motionEvent);
            } catch (Throwable e) {
                AdLog.error(tag + " privacy click macro set ", e);
            }
            this.callback.run();
        }
        return true;
    }
}
