/*
 * When callback fires, delivers the AdError given at construction to the listener's
 * onInterstitialAdLoadError. The exception passed to callback is not used.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.InterstitialAdListener;

class InterstitialLoadErrorCallback extends ThreadUtils.TaskCallback {
    final InterstitialAdListener listener;
    final AdError error;

    public InterstitialLoadErrorCallback(InterstitialAdCoordinator coordinator, InterstitialAdListener listener, AdError error) {
        this.listener = listener;
        this.error = error;
    }

    @Override
    public void callback(Exception result) {
        this.listener.onInterstitialAdLoadError(this.error);
    }
}
