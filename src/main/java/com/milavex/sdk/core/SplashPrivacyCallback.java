/*
 * Connects privacy dialog events to a splash view: the dialog showing starts the splash controller
 * and the skip button, a button click is forwarded as a click, and closing tears the controller
 * down and adjusts the skip countdown.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.view.PrivacyDialog;

class SplashPrivacyCallback implements PrivacyDialog.Callback {
    final SplashBaseView splashAd;

    public SplashPrivacyCallback(SplashBaseView splashAd) {
        this.splashAd = splashAd;
    }

    @Override
    public void onShowSuccess() {
        if (SplashBaseView.getController(splashAd)!= null) {
            SplashBaseView.getController(splashAd).start();
        }
        if (splashAd.skipButton != null) {
            splashAd.skipButton.show();
        }
    }

    @Override
    public void onButtonClick(String url) {
        // String concatenation turns a null url into the text "null" rather than passing null on.
        splashAd.handleClick("" + url);
    }

    @Override
    public void onCloseClick() {
        if (SplashBaseView.getController(splashAd) != null) {
            SplashBaseView.getController(splashAd).stop();
            SplashBaseView.getController(splashAd).destroy();
        }
        if (splashAd.skipButton != null) {
            // The countdown is set to the skip delay minus 500 ms, floored at 0, for example 3000
            // → 2500 and 300 → 0, with the full delay as the second argument.
            splashAd.skipButton.updateCountdown(Math.max(0L, SplashBaseView.getSkipDelay(splashAd) - 500L),
                    SplashBaseView.getSkipDelay(splashAd));
        }
    }
}
