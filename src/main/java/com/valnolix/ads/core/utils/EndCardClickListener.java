/*
 * Forwards a click on the end card to the renderer's configured click action; with no config or no
 * action, the click is ignored.
 */
package com.valnolix.ads.core.utils;

import android.view.View;

public final class EndCardClickListener implements View.OnClickListener {

    public final NativeTemplateRenderer adView;

    public EndCardClickListener(NativeTemplateRenderer adView) {
        this.adView = adView;
    }

    @Override
    public void onClick(View v) {
        if (adView.adConfig != null && adView.adConfig.clickAction != null) {
            adView.adConfig.clickAction.perform();
        }
    }
}
