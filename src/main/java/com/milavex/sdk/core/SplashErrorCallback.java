/*
 * Task callback that forwards a stored AdError to the splash listener of its AdConfig, ignoring
 * the exception passed to callback.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;

class SplashErrorCallback extends ThreadUtils.TaskCallback {
    final AdConfig owner;
    final AdError error;

    public SplashErrorCallback(AdConfig adConfig, AdError adError) {
        this.owner = adConfig;
        this.error = adError;
    }

    @Override
    public void callback(Exception ex) {
        AdConfig.getSplashListener(this.owner).onSplashAdShowError(this.error);
    }
}
