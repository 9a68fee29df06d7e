/*
 * Runs its completion callback at most once, whether the OAID result or the timeout arrives first.
 * The caller that wins compareAndSet removes the pending timeout from ThreadUtils.handler and runs
 * the callback.
 */
package com.valnolix.ads.common.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @ClassName OaidCompletionGuard
 * @Description OAID 完成保护器
 */
public final class OaidCompletionGuard {

    public final AtomicBoolean completed = new AtomicBoolean(false);

    /**
     * The timeout task is bound to this guard, so its run() calls complete(); nothing here posts
     * it.
     */
    public final OaidTimeoutTask timeoutTask = new OaidTimeoutTask(this);

    public final Runnable callback;

    public OaidCompletionGuard(InitRunnable callback) {
        this.callback = callback;
    }

    public void complete() {
        if (completed.compareAndSet(false, true)) {
            // 移除超时任务
            ThreadUtils.handler.removeCallbacks(timeoutTask);
            // 触发回调，继续广告请求
            if (callback != null) {
                callback.run();
            }
        }
    }

}
