/*
 * Logs the stages of the SdkInitTask that InitRunnable submits: start and completion at debug
 * level, and failure at error level with NetErrorFormatter's description of the code plus the
 * reason when one is given. It changes no state, so the init outcome shows only in the log.
 */
package com.valnolix.ads.common.utils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.net.NetErrorFormatter;
import com.valnolix.ads.common.task.TaskListener;

public final class SdkInitTaskListener implements TaskListener {
    @Override // com.valnolix.ads.common.task.TaskListener
    public final void onStart() {
        AdLog.debug("SDK init task started, canUseDev=true");
    }

    @Override // com.valnolix.ads.common.task.TaskListener
    public final void onFailure(int code, String reason) {
        // A null reason is left out of the message entirely.
        AdLog.error("SDK init task failed with exception: " + NetErrorFormatter.describe(code) + (reason != null ? ", reason=" + reason : ""));
    }

    @Override // com.valnolix.ads.common.task.TaskListener
    public final void onComplete() {
        AdLog.debug("SDK init task completed successfully");
    }
}
