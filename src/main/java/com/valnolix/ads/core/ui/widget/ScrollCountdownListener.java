/*
 * Reports a skip with argument 0 to the scroll splash ad config when the countdown signals
 * finished; intermediate ticks and a missing config or listener are ignored.
 */
package com.valnolix.ads.core.ui.widget;

public final class ScrollCountdownListener implements CountdownView.CountdownListener {

    public final SplashScrollLayout layout;

    public ScrollCountdownListener(SplashScrollLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void callback(int remainingSeconds, boolean finished) {
        if (finished && layout.adConfig != null && layout.adConfig.skipListener != null) {
            layout.adConfig.skipListener.onSkip(0);
        }
    }
}
