/*
 * Unless cancelled, it calls BannerAdCoordinator.onAllTimeout for the coordinator given at
 * construction; the exception argument is ignored.
 */
package com.milavex.sdk.core;

class DelayedCallback extends TaskScheduler.Callback {
    final BannerAdCoordinator owner;

    public DelayedCallback(BannerAdCoordinator bannerAdCoordinator) {
        this.owner = bannerAdCoordinator;
    }

    @Override
    public void callback(Exception exc) {
        if (isCancelled()) {
            return;
        }
        BannerAdCoordinator.onAllTimeout(this.owner);
    }
}
