/*
 * Calls onAdCacheSuccess on the listener passed at construction when this callback runs. A null
 * listener makes that call throw.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.SplashAdListener;

class SplashCacheCallback extends ThreadUtils.Callback {
    final SplashAdListener listener;

    public SplashCacheCallback(SplashAd2 owner, SplashAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void callback(Exception e) {
        listener.onAdCacheSuccess();
    }
}
