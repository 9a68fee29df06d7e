/*
 * Runs after a splash ad loads: it tells the owning controller's ad listener about the success
 * when one is set, then reports the load to the AdLoader2 singleton under that controller's ad
 * key.
 */
package com.milavex.sdk.core;

class AdLoadCallback extends ThreadUtils.Callback {
    final SplashAdController owner;

    public AdLoadCallback(SplashAdController owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Exception exception) {
        if (SplashAdController.getAdListener(this.owner) != null) {
            SplashAdController.getAdListener(this.owner).onAdLoadSuccess();
        }

        AdLoader2 loader = AdLoader2.getInstance();
        BaseAdController controller = this.owner;
        loader.onLoaded(controller.adKey, controller);
    }
}
