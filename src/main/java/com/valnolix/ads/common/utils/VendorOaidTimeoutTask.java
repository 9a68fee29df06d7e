/*
 * Timeout for the vendor OAID fetch. It reports a null result with false, the same call used when
 * the device lacks support, so waiting ad requests proceed without an OAID.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;

/**
 * @ClassName VendorOaidTimeoutTask
 * @Description 厂商 OAID 获取超时任务
 */
public final class VendorOaidTimeoutTask implements Runnable {

    public final Context context;

    public VendorOaidTimeoutTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        AdLog.warn("OAID vendor fetch timeout, release waiters");
        // 释放等待的广告请求任务，继续执行（即使 OAID 未获取到，也不阻塞）
        OaidManager.onOaidResult(context, null, false);
    }
    
}
