/*
 * When the countdown finishes, calls the config's skipListener.onSkip(0). Earlier ticks are
 * ignored, as is a missing config or listener.
 */
package com.valnolix.ads.core.ui.widget;

public final class SplashTurnCountdownListener implements CountdownView.CountdownListener {
    public final SplashTurnLayout layout;

    public SplashTurnCountdownListener(SplashTurnLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void callback(int remainSeconds, boolean finished) {
        if (finished && this.layout.adConfig != null && this.layout.adConfig.skipListener != null) {
            this.layout.adConfig.skipListener.onSkip(0);
        }
    }
}
