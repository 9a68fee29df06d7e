/*
 * When run, starts the animation of a SplashAdView2's slide-up view, and does nothing if
 * getSlideUpView returns null for it.
 */
package com.milavex.sdk.core;

class ArrowAnimationRunnable implements Runnable {
    final SplashAdView2 arrowView;

    public ArrowAnimationRunnable(SplashAdView2 splashView) {
        this.arrowView = splashView;
    }

    @Override
    public void run() {
        if (SplashAdView2.getSlideUpView(this.arrowView) != null) {
            SplashAdView2.getSlideUpViewOrNull(this.arrowView).start();
            AdLog.log("SplashView_one", "DirectionArrowView animation started");
        }
    }
}
