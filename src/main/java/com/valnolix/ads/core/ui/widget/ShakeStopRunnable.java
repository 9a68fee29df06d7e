/*
 * Cancels the shake hand rotation and returns the hand view to no layer, but only when both the
 * animation and the view exist.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;

public final class ShakeStopRunnable implements Runnable {

    public final ShakeView shakeView;

    public ShakeStopRunnable(ShakeView shakeView) {
        this.shakeView = shakeView;
    }

    @Override
    public final void run() {
        if (shakeView.mHandAnim != null && shakeView.mHandView != null) {
            shakeView.mHandAnim.cancel();
            shakeView.mHandView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}
