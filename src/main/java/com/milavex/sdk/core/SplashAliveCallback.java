/*
 * Runs when the splash alive check fires. If the owner's activity is still alive, it may report a
 * delay event and then starts the alive timer; otherwise it only logs.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class SplashAliveCallback extends ThreadUtils.Callback {
    final SplashAdController owner;

    public SplashAliveCallback(SplashAdController splashAdController) {
        this.owner = splashAdController;
    }

    @Override // com.milavex.sdk.core.ThreadUtils.Callback
    public void callback(Exception exc) {
        if (ViewActivityResolver.isAlive(SplashAdController.getActivity(this.owner))) {
            AdLog.i("Show splash alive");
            AdDataSource source = this.owner;
            MilavexAdUnit adUnit = source.adUnit;
            // Returns early, skipping the timer too, when the ad unit exists and
            // showToMediaCallBack is set. A null ad unit carries on.
            if (!(adUnit == null || !adUnit.showToMediaCallBack)) {
                return;
            }
            // The delay_s event is reported only when a loader, a config holder and a config all
            // exist. Its params are built from the config's map value.
            if (source.getFilter() != null && SplashAdController.getConfigHolder(this.owner) != null &&
                    SplashAdController.getConfigHolder(this.owner).getConfig() != null) {
                // The loader is cast to AdLoaderImpl, so any other AdLoader implementation would
                // throw ClassCastException here.
                AdLoader adLoader = this.owner.getFilter();
                SplashAdController splashAdController = this.owner;
                ((AdLoaderImpl) adLoader).reportEvent(splashAdController.adUnit, "delay_s",
                        splashAdController.buildParams(SplashAdController.getConfigHolder(
                                splashAdController).getConfig().mapValue()));
            }
            SplashAdController.startAliveTimer(this.owner);
            return;
        }
        AdLog.i("Show splash dead");
    }
}
