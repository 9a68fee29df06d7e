/*
 * Keeps one shared HttpDispatcher, created lazily under the class lock and replaced when the
 * current one has no context.
 */
package com.valnolix.ads.common.net;

import android.content.Context;

import com.valnolix.ads.common.utils.AppUtils;

public final class DispatcherHolder {

    public static HttpDispatcher instance;

    public static synchronized HttpDispatcher getDispatcher(Context context) {
        if (instance == null) {
            instance = new HttpDispatcher(AppUtils.getSafeContext(context));
        } else if (instance.context == null) {
            // shutdownNow interrupts the old pool's running tasks and discards its queued ones
            // before it is replaced.
            if (!instance.executor.isShutdown()){
            	instance.executor.shutdownNow();
            }
                
            instance = new HttpDispatcher(AppUtils.getSafeContext(context));
        }
        return instance;
    }
}
