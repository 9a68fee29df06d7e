/*
 * Ends a countdown overlay once the countdown reports that it has finished. It makes the same
 * choice as the skip-button click: report a skip right away, or replace the countdown with a close
 * button.
 */
package com.valnolix.ads.core.utils;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.ui.widget.CountdownView;

public final class CountdownFinishListener implements CountdownView.CountdownListener {
    public final ViewGroup container;
    public final CountdownView countdownView;
    public final NativeTemplateRenderer adView;
    public final AdItem adData;

    public CountdownFinishListener(NativeTemplateRenderer ctrl, AdItem ad, FrameLayout layout, CountdownView cv) {
        this.adView = ctrl;
        this.adData = ad;
        this.container = layout;
        this.countdownView = cv;
    }

    @Override
    public void callback(int remaining, boolean finished) {
        // Intermediate ticks and the remaining count are ignored.
        if (finished) {
            // Example: maxDuration 0 with a skip listener set calls onSkip(0); maxDuration 5 adds
            // the close button instead.
            if (adData.slotSettings.maxDuration == 0 && adView.adConfig.skipListener != null) {
                adView.adConfig.skipListener.onSkip(0);
            } else {
                adView.addCloseButton(container, 22);
            }
            container.removeView(countdownView);
        }
    }
}
