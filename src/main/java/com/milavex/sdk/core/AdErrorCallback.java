/*
 * Timer callback that reports one load or show error to the interstitial and reward listeners.
 * isLoadError picks which method each listener gets. It then signals completion to the play
 * controller.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.models.MilavexAdUnit;

class AdErrorCallback extends TaskScheduler.Callback {

    final InterstitialAdManager manager;

    final boolean isLoadError;
    final AdError error;

    public AdErrorCallback(InterstitialAdManager manager, boolean isLoadError, AdError error) {
        this.manager = manager;
        this.isLoadError = isLoadError;
        this.error = error;
    }

    @Override
    public void callback(Exception exception) {
        // The interstitial and reward checks are independent, so both listeners are notified when
        // both are active.
        if (InterstitialAdManager.isInterstitialActive(this.manager)) {
            if (this.isLoadError) {
                InterstitialAdManager.getInterstitialListener(this.manager).onInterstitialAdLoadError(this.error);
            } else {
                InterstitialAdManager.getInterstitialListener(this.manager).onInterstitialAdShowError(this.error);
            }
        }

        if (InterstitialAdManager.isRewardAvailable(this.manager)) {
            if (this.isLoadError) {
                InterstitialAdManager.getRewardListener(this.manager).onRewardAdLoadError(this.error);
            } else {
                InterstitialAdManager.getRewardListener(this.manager).onRewardAdShowError(this.error);
            }
        }

        // The play controller is told to complete on both load and show errors, after the
        // listeners run.
        if (InterstitialAdManager.getPlayController(this.manager) != null) {
            AdCompleteListener listener = InterstitialAdManager.getPlayController(this.manager);
            MilavexAdUnit adResult = this.manager.adUnit;
            listener.onComplete();
        }
    }
}
