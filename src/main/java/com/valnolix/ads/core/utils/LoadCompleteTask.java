package com.valnolix.ads.core.utils;

import com.valnolix.ads.core.modle.AdResponseParser;

/**
 * Compares by identity. Because startLoad replaces currentModel and clear() nulls it, a task from
 * an older load does nothing.
 */
public final class LoadCompleteTask implements Runnable {
    public final AdLoadDispatcher state;
    public final AdResponseParser item;
    public final Runnable callback;

    public LoadCompleteTask(AdLoadDispatcher state, AdResponseParser item, FetchTimeoutScheduler callback) {
        this.state = state;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // only act if this request is still the current one
        if (this.item == this.state.currentModel && this.callback != null) {
            this.callback.run();
        }
    }
}
