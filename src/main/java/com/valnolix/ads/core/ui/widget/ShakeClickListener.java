/*
 * Forwards a click on the shake splash layout to its ad config's click action, and does nothing if
 * either the config or the action is null.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;

public final class ShakeClickListener implements View.OnClickListener {

    public final SplashShakeLayout layout;

    public ShakeClickListener(SplashShakeLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        if (layout.adConfig != null && layout.adConfig.clickAction != null) {
            layout.adConfig.clickAction.perform();
        }
    }
}
