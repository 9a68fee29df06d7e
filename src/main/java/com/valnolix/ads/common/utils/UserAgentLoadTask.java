package com.valnolix.ads.common.utils;

import android.content.Context;

public final class UserAgentLoadTask implements Runnable {
    public final UserAgentManager userAgentHelper;
    public final Context context;

    public UserAgentLoadTask(UserAgentManager userAgentHelper, Context context) {
        this.userAgentHelper = userAgentHelper;
        this.context = context;
    }

    /**
     * Passes the held manager and context to loadUserAgent on whichever thread runs this task.
     */
    public final void run() {
        UserAgentManager.loadUserAgent(this.userAgentHelper, this.context);
    }
}
