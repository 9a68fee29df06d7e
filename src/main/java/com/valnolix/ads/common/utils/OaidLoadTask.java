/*
 * Runnable that asks OaidHelper to fetch the OAID for its context, handing the result to an
 * OaidCacheWriter that reads the context back from this task. Any throwable is printed, not
 * rethrown.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.oaid.helper.OaidHelper;

/**
 * @ClassName OaidLoadTask
 * @Description 加载OAID
 */
public final class OaidLoadTask implements Runnable {

    public final Context context;

    public OaidLoadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            new OaidHelper(new OaidCacheWriter(this)).fetch(context);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

}
