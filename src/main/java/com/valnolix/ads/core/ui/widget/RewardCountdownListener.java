/*
 * Forwards every countdown tick to RewardAdLayout.handleCountdownCallback, adding the AdItem bound
 * at construction to the remaining seconds and finished flag.
 */
package com.valnolix.ads.core.ui.widget;

import com.valnolix.ads.core.modle.AdItem;

public final class RewardCountdownListener implements CountdownView.CountdownListener {
    public final RewardAdLayout layout;
    public final AdItem item;

    public RewardCountdownListener(RewardAdLayout layout, AdItem item) {
        this.layout = layout;
        this.item = item;
    }

    @Override
    public final void callback(int remainSeconds, boolean finished) {
        this.layout.handleCountdownCallback(this.item, remainSeconds, finished);
    }
}
