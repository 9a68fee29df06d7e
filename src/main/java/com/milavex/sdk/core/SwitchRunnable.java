/*
 * Adds the splash view's next child to its container, rebinds and refreshes the layout, and starts
 * view switching once more than one view is present. Any exception is passed to CrashReporter and
 * logged with its stack trace rather than thrown out of run.
 */
package com.milavex.sdk.core;

import android.util.Log;
import android.view.ViewGroup;

class SwitchRunnable implements Runnable {
    final SwitchHost host;

    public SwitchRunnable(SwitchHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            if (SplashView.getNextView(this.host.splashView) != null) {
                // Layout params are derived from the host's layoutConfig for the view being added.
                ViewGroup.LayoutParams params = SplashView.buildLayoutParams(this.host.splashView, this.host.layoutConfig);
                this.host.splashView.container.addView(SplashView.getNextView(this.host.splashView), params);
            }
            SplashView.bindContainer(this.host.splashView, this.host.splashView.container);
            this.host.splashView.refreshLayout();
            SplashView.onViewAdded(this.host.splashView);
            // With a single view there is nothing to switch to, so switching starts only from the
            // second view on.
            if (SplashView.getViewList(this.host.splashView).size() > 1) {
                this.host.splashView.startSwitch();
                // The next switch is scheduled only while the container is attached to a parent; a
                // detached container starts switching without queueing a further step.
                if (this.host.splashView.container.getParent() != null) {
                    this.host.splashView.scheduleSwitch();
                }
            }
        } catch (Exception e) {
            CrashReporter.report(e);
            AdLog.debug("switchRunnable = " + Log.getStackTraceString(e));
        }
    }
}
