/*
 * Adapts an InterstitialAdManager to the AdSource interface. load replaces any existing manager
 * with a fresh one and starts its timeout, show reports and plays it, and price and readiness are
 * read from it. The coordinator passed to load is held so that ManagerCallback, which receives
 * this source, can reach it through getListener; release destroys the manager and drops both
 * references.
 */
package com.milavex.sdk.core;

import android.app.Activity;

import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class MilavexSource implements AdSource {
    private InterstitialAdManager controller;
    private InterstitialAdCoordinator listener;

    public void release() {
        if (controller != null) {
            controller.destroy();
            controller = null;
        }
        listener = null;
    }

    @Override
    public void show(Activity activity) {
        if (controller != null) {
            // Play is reported before playing; calling show before load does nothing.
            controller.reportPlay();
            controller.play(activity);
        }

    }

    public void load(AdRequest adRequest, InterstitialAdCoordinator listener) {
        this.listener = listener;
        // The previous manager is destroyed before it is replaced.
        if (controller != null) {
            controller.destroy();
        }
        controller = new InterstitialAdManager(adRequest, new ManagerCallback(this), null, 2);
        controller.startTimeout();
    }

    public MilavexAdUnit getAdUnit() {
        return controller != null ? controller.getAdUnit() : null;
    }

    public InterstitialAdManager getController() {
        return controller;
    }

    @Override
    public int getPrice() {
        // With no manager the price reads as 0.
        return controller != null ? controller.getBidPrice() : 0;
    }

    @Override
    public int getRatePrice() {
        // The rate price is the same as the bid price.
        return getPrice();
    }

    @Override
    public String getSourceId() {
        return "milavex";
    }

    @Override
    public boolean isReady() {
        return controller != null && controller.isLoaded();
    }

    /**
     * Returns null after release.
     */
    public static InterstitialAdCoordinator getListener(MilavexSource source) {
        return source.listener;
    }
}
