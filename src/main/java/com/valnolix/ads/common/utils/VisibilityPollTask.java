/*
 * Re-checks the listener's view on its main-thread handler while forceCheck is set, rescheduling
 * itself every pollIntervalMs until the listener is released or the poll budget runs out.
 */
package com.valnolix.ads.common.utils;

import android.os.Handler;

import com.valnolix.ads.common.log.AdLog;

public final class VisibilityPollTask implements Runnable {
    public final ViewVisibleListener listener;

    public VisibilityPollTask(ViewVisibleListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        ViewVisibleListener target = this.listener;
        if (!target.released && target.forceCheck) {
            int pollCount = target.pollCount;
            // With the defaults (count from 1, 100 ms) the limit is reached at count 30, about 3
            // seconds. The current state is then reported with true as the second argument,
            // without releasing the listener or rescheduling.
            if (pollCount * target.pollIntervalMs >= 3000L) {
                boolean visible = ViewUtils.isViewVisible(target.view);

                AdLog.debug("check polling " + this.listener.pollCount + "; currentState " + visible);
                this.listener.callback.onVisibilityChanged(visible, true);
                return;
            }
            target.pollCount++;
            target.checkVisibility();

            ViewVisibleListener owner = this.listener;
            Handler handler = owner.handler;
            // After release the handler is null, so the loop ends.
            if (handler != null) {
                handler.postDelayed(this, owner.pollIntervalMs);
            }
        }
    }
}
