/*
 * Arms the fetch timeout by posting message 100 to the manager's main-looper handler after the
 * slot's fetch time, in milliseconds. A missing handler or slot, or a fetch time of 0 or less,
 * arms nothing.
 */
package com.valnolix.ads.core.utils;

public final class FetchTimeoutScheduler implements Runnable {
    public final AdRequestManager manager;

    public FetchTimeoutScheduler(AdRequestManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        if (this.manager.handler != null && this.manager.context.slot != null) {
            int timeout = this.manager.context.slot.getFetchTime();
            if (timeout > 0) {
                // message 100 signals the fetch timeout
                this.manager.handler.sendEmptyMessageDelayed(100, (long) timeout);
            }
        }
    }
}
