/*
 * Starts SDK initialization at most once and then runs a follow-up callback. The compareAndSet on
 * SdkInitializer.initialized lets only the first run with a context that finds the flag false
 * submit SdkInitTask to the dispatcher. The callback runs on every path, right after the submit
 * and without waiting for init to finish.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.task.SdkInitTask;
import com.valnolix.ads.common.net.DispatcherHolder;
import com.valnolix.ads.core.controller.PrivacyReadyEnqueue;

public final class InitRunnable implements Runnable {
    public final Context context;
    public final Runnable callback;

    public InitRunnable(Context context, PrivacyReadyEnqueue privacyReadyEnqueue) {
        this.context = context;
        this.callback = privacyReadyEnqueue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.context != null) {
            if (SdkInitializer.initialized.compareAndSet(false, true)) {
                DispatcherHolder.getDispatcher(this.context).submit(new SdkInitTask(new SdkInitTaskListener(), true));
            }
        }
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
