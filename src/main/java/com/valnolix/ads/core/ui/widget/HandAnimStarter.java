/*
 * Starts an endlessly repeating wobble of the shake view's hand image after calling
 * cancelFingerAnim. It stores the animator in mHandAnim, where HandAnimStopper can cancel it; with
 * no hand view it only does the cancel call.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ObjectAnimator;
import android.view.View;

public final class HandAnimStarter implements Runnable {
    public final NativeShakeView shakeView;

    public HandAnimStarter(NativeShakeView shakeView) {
        this.shakeView = shakeView;
    }

    @Override
    public final void run() {
        this.shakeView.cancelFingerAnim();
        if (this.shakeView.mHandView == null) {
            return;
        }
        // Layer type 2 is View.LAYER_TYPE_HARDWARE, so the rotation animates a cached layer;
        // HandAnimStopper returns it to 0, LAYER_TYPE_NONE.
        this.shakeView.mHandView.setLayerType(2, null);
        NativeShakeView view = this.shakeView;
        // Each 1050 ms cycle swings 0, 25, -25, 25, 0 degrees; repeat count -1 is
        // ValueAnimator.INFINITE.
        view.mHandAnim = ObjectAnimator.ofFloat(view.mHandView, View.ROTATION, 0.0f, 25.0f, -25.0f, 25.0f, 0.0f);
        this.shakeView.mHandAnim.setRepeatCount(-1);
        this.shakeView.mHandAnim.setDuration(1050L);
        // The pivot comes from the current size, so an unmeasured view (width and height 0) would
        // rotate about its top-left corner.
        this.shakeView.mHandView.setPivotX(this.shakeView.mHandView.getWidth() / 2.0f);
        this.shakeView.mHandView.setPivotY(this.shakeView.mHandView.getHeight() / 2.0f);
        this.shakeView.mHandAnim.setStartDelay(200L);
        this.shakeView.mHandAnim.start();
    }
}
