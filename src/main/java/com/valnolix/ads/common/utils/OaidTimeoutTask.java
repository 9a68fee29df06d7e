/*
 * Timeout for an OaidCompletionGuard. When it runs, it logs and completes the guard, which does
 * nothing if the OAID result already completed it.
 */
package com.valnolix.ads.common.utils;

import com.valnolix.ads.common.log.AdLog;

/**
 * @ClassName OaidTimeoutTask
 * @Description OAID 获取超时任务
 */
public final class OaidTimeoutTask implements Runnable {

    public final OaidCompletionGuard owner;

    public OaidTimeoutTask(OaidCompletionGuard owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        AdLog.warn("OAID acquisition timeout, continue ad request");
        owner.complete();
    }

}
