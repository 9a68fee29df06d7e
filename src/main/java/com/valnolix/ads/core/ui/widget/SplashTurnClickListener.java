/*
 * Runs the ad config's click action for every click on the view it is set on; a missing config or
 * action makes the click do nothing.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;

public final class SplashTurnClickListener implements View.OnClickListener {
    public final SplashTurnLayout layout;

    public SplashTurnClickListener(SplashTurnLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        if (this.layout.adConfig != null && this.layout.adConfig.clickAction != null) {
            this.layout.adConfig.clickAction.perform();
        }
    }
}
