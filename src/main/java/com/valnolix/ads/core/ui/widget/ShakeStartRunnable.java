/*
 * Starts the shake hint: the hand view rocks back and forth indefinitely while the circle drawable
 * animates.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ObjectAnimator;
import android.view.View;

public final class ShakeStartRunnable implements Runnable {

    public final ShakeView shakeView;

    public ShakeStartRunnable(ShakeView shakeView) {
        this.shakeView = shakeView;
    }

    @Override
    public final void run() {
        // Called before the null check, so it runs even when there is no hand view.
        shakeView.cancelFingerAnim();
        if (shakeView.mHandView == null) {
            return;
        }

        // A hardware layer lets the rotation frames redraw from a cached layer; the stop task sets
        // the layer type back to none.
        shakeView.mHandView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // One cycle swings through 0, 25, -25, 25 and 0 degrees over 1050 ms, about 262 ms per
        // segment.
        shakeView.mHandAnim = ObjectAnimator.ofFloat(
                shakeView.mHandView,
                View.ROTATION,
                0.0F,
                25.0F,
                -25.0F,
                25.0F,
                0.0F
        );
        shakeView.mHandAnim.setRepeatCount(ObjectAnimator.INFINITE);
        shakeView.mHandAnim.setDuration(1050L);
        // The pivot is the view's center, computed from its current size; before the hand view is
        // measured, this is 0,0.
        shakeView.mHandView.setPivotX(shakeView.mHandView.getWidth() / 2.0F);
        shakeView.mHandView.setPivotY(shakeView.mHandView.getHeight() / 2.0F);
        // The 200 ms delay applies only before the first cycle, not between repeats; the circle
        // drawable starts at once.
        shakeView.mHandAnim.setStartDelay(200L);
        shakeView.mHandAnim.start();
        shakeView.circleDrawable.start();
    }
}
