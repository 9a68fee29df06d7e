package com.valnolix.ads.core.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valnolix.ads.core.modle.AdItem;
import com.valnolix.ads.core.ui.widget.CountdownView;

/**
 * Skip-button click handler for a countdown overlay: when the configured skip action accepts the
 * click, it either reports a skip at once or swaps the countdown for a close button.
 */
public final class CountdownClickListener implements View.OnClickListener {
    public final AdItem adData;
    public final NativeTemplateRenderer adView;
    public final ViewGroup container;
    public final CountdownView countdownView;

    public CountdownClickListener(NativeTemplateRenderer ctrl, AdItem ad, FrameLayout layout, CountdownView cv) {
        this.adView = ctrl;
        this.adData = ad;
        this.container = layout;
        this.countdownView = cv;
    }

    @Override
    public void onClick(View v) {
        // adConfig is dereferenced without a null check, so it must be set. If skipClickAction is
        // absent or handle() returns false, the click does nothing.
        if (adView.adConfig.skipClickAction != null && adView.adConfig.skipClickAction.handle()) {
            // A maxDuration of 0 with a skip listener ends the ad at once through onSkip(0);
            // otherwise a close button is added, with 22 passed through to addCloseButton.
            if (adData.slotSettings.maxDuration == 0 && adView.adConfig.skipListener != null) {
                adView.adConfig.skipListener.onSkip(0);
            } else {
                adView.addCloseButton(container, 22);
            }
            // The countdown view is removed in both branches.
            container.removeView(countdownView);
        }
    }
}
