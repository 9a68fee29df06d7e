/*
 * Routes action broadcasts for one splash ad session to a SplashAdController. register builds a
 * filter for six actions once. It then registers an AdActionReceiver keyed by the ad unit's UUID,
 * whose callback passes each action to the matching controller call through dispatchAction.
 * unregister tears the receiver down. When the listener is not a SplashAdController, register does
 * nothing after its first cast.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class SplashAdReceiver extends BaseDeeplinkHandler {
    private final AdCallbackDispatcher2.Listener listener;
    private AdActionReceiver receiver;
    /**
     * Static and created lazily on the first register, so every instance shares one filter.
     */
    private static IntentFilter actionFilter;

    private static void dispatchAction(MilavexAdUnit unit, SplashAdController dispatcher, Context context, Intent intent, String action) {
        // Actions not listed in the switch are ignored.
        switch (action) {
            case "action.splash.click":
                dispatcher.onAdClicked();
                break;
            case "action.splash.close":
                // isSkip defaults to false when the intent has no such extra.
                boolean isSkip = intent.getBooleanExtra("isSkip", false);
                dispatcher.onAdClose(isSkip);
                break;
            case "action.splash.play":
                dispatcher.onAdShow(unit);
                break;
            // A play error reports ERROR_AD_PLAY with the intent's message at the show stage, then
            // releases the controller.
            case "action.splash.play.error":
                String errorMsg = intent.getStringExtra("error");
                AdError error = AdError.ERROR_AD_PLAY;
                error.setMessage(errorMsg);
                dispatcher.reportError(error, false, "show");
                dispatcher.release();
                break;
            case "action.land.page.show":
                dispatcher.onLandPageShow();
                break;
            case "action.land.page.dismiss":
                dispatcher.onLandPageClose();
                break;
        }

    }

    public void unregister() {
        // Clearing the field makes repeated calls do nothing.
        if (this.receiver != null) {
            this.receiver.unregister();
            this.receiver = null;
        }
    }

    public void register(MilavexAdUnit unit) {
        // The cast runs before the listener check, so the unit's ad config must be a FullScreenAd
        // even when register then returns early.
        FullScreenAd fullScreenAd = (FullScreenAd) unit.getAdConfig();
        if (!(this.listener instanceof SplashAdController)) {
            return;
        }
        SplashAdController splashController = (SplashAdController) this.listener;
        String sessionId = unit.getUuid();
        if (actionFilter == null) {
            actionFilter = new IntentFilter();
            actionFilter.addAction("action.splash.play");
            actionFilter.addAction("action.splash.click");
            actionFilter.addAction("action.splash.close");
            actionFilter.addAction("action.splash.play.error");
            actionFilter.addAction("action.land.page.show");
            actionFilter.addAction("action.land.page.dismiss");
        }

        AdActionReceiver.Callback callback = (ctrl, ctx, intent, action) -> {
            dispatchAction(unit, (SplashAdController) ctrl, ctx, intent, action);
        };
        this.receiver = new AdActionReceiver(splashController, sessionId, actionFilter, callback);
        this.receiver.register();
    }

    public SplashAdReceiver(AdCallbackDispatcher2.Listener listener) {
        this.listener = listener;
    }
}
