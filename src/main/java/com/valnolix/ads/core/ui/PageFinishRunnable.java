/*
 * Runs a PageFinishCallback and catches any Exception it throws, logging its message so the
 * failure does not reach whoever runs the task.
 */
package com.valnolix.ads.core.ui;

import com.valnolix.ads.common.log.AdLog;

/**
 * 调用 PageFinishCallback，异常时记录错误日志。
 */
public final class PageFinishRunnable implements Runnable {
    public final ValnoLixWebActivity.PageFinishCallback callback;

    public PageFinishRunnable(ValnoLixWebActivity.PageFinishCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.onPageFinish();
        } catch (Exception e) {
            AdLog.error("PageFinishCallback error: " + e.getMessage());
        }
    }
}
