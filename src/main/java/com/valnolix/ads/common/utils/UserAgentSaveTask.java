/*
 * A Runnable that passes a UserAgentManager and a Context to
 * UserAgentManager.updateUserAgentFromWebView, so the caller can run that update on whatever
 * thread or executor it chooses.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

public final class UserAgentSaveTask implements Runnable {
    public final UserAgentManager userAgentHelper;
    public final Context context;

    public UserAgentSaveTask(UserAgentManager userAgentHelper, Context context) {
        this.userAgentHelper = userAgentHelper;
        this.context = context;
    }

    public final void run() {
        UserAgentManager.updateUserAgentFromWebView(this.userAgentHelper, this.context);
    }
}
