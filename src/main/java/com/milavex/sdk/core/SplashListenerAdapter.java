/*
 * Adapts SplashAdListener events to the SplashAdapterListener held by an AdHostContext, passing
 * that context as the first argument of every call. Each method fetches the listener through
 * AdHostContext.getListener and does nothing when it is null. Otherwise it casts the listener and
 * forwards the event with the remaining arguments unchanged. The listener is looked up again on
 * each event, so one set or replaced after this adapter is built still receives later events.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.SplashAdListener;

class SplashListenerAdapter implements SplashAdListener {
    final AdHostContext owner;

    public SplashListenerAdapter(AdHostContext adHostContext) {
        this.owner = adHostContext;
    }

    @Override
    public void onAdCacheSuccess() {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdCached(owner);
        }
    }

    @Override
    public void onAdLoadSuccess() {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdLoaded(owner);
        }
    }

    @Override
    public void onSplashAdClick() {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdClicked(owner);
        }
    }

    /**
     * The close flag is passed on exactly as received.
     */
    @Override
    public void onSplashAdClose(boolean closeFlag) {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdClosed(owner, closeFlag);
        }
    }

    /**
     * Load failures and show failures go to separate callbacks, each carrying the original
     * AdError.
     */
    @Override
    public void onSplashAdLoadFail(AdError adError) {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdLoadFailed(owner, adError);
        }
    }

    @Override
    public void onSplashAdShow() {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdShown(owner);
        }
    }

    @Override
    public void onSplashAdShowError(AdError adError) {
        if (AdHostContext.getListener(owner) != null) {
            ((SplashAdapterListener) AdHostContext.getListener(owner)).onAdShowFailed(owner, adError);
        }
    }
}
