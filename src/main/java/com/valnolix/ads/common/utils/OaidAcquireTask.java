/*
 * Starts OAID acquisition. If the provider reports no support, it marks OaidManager unsupported
 * and releases waiting requests at once. Otherwise it asks a newly created provider to fetch, with
 * an OaidResultListener that reports the outcome to OaidManager.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.oaid.impl.OaidProviderFactory;

/**
 * @ClassName OaidAcquireTask
 * @Description OAID 获取任务
 */
public final class OaidAcquireTask implements Runnable {

    public final Context context;

    public OaidAcquireTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Both the unsupported path and the catch report a null OAID with false, so waiting ad
        // requests are released rather than left blocked.
        try {
            // 1. 检查设备是否支持 OAID
            if (!OaidProviderFactory.create(context).isSupported()) {
                AdLog.warn("Device does not support OAID");
                // The flag is written under OaidManager.lock before the result is reported.
                synchronized (OaidManager.lock) {
                    OaidManager.unsupported = true;
                }
                // 设备不支持，也需要通知等待的广告请求继续
                OaidManager.onOaidResult(context, null, false);
                return;
            }

            // 2. 获取 OAID
            OaidProviderFactory.create(context).fetch(new OaidResultListener(context));
        } catch (Throwable e) {
            AdLog.error("Start OAID acquisition failed: " + e.getMessage());
            // 初始化异常，也要释放等待
            OaidManager.onOaidResult(context, null, false);
        }
    }

}
