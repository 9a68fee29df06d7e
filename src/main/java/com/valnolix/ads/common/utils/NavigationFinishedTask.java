/*
 * Runs on the main thread after DeeplinkCheckTask posts it, calling that task's navigation
 * callback and logging any exception it throws instead of letting it propagate.
 */
package com.valnolix.ads.common.utils;

import com.valnolix.ads.common.log.AdLog;

public final class NavigationFinishedTask implements Runnable {
    public final DeeplinkCheckTask task;

    public NavigationFinishedTask(DeeplinkCheckTask deeplinkCheckTask) {
        this.task = deeplinkCheckTask;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // Non-null here, because DeeplinkCheckTask posts this only after checking it.
            this.task.navigationCallback.onNavigationFinished();
        } catch (Exception e) {
            AdLog.error("onNavigationFinished callback error: " + e.getMessage());
        }
    }
}
