/*
 * Per-frame update that moves the hand to the animator's PointF and fades the ripple linearly from
 * 255 to 0 over the run. At fraction 0.4 the alpha is (int)(255*0.6) = 153.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.PointF;

public final class RippleFrameListener implements ValueAnimator.AnimatorUpdateListener {
    public final RippleHandView view;

    public RippleFrameListener(RippleHandView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.handPosition = (PointF) animation.getAnimatedValue();
        view.rippleAlpha = (int) (255.0f * (1.0f - animation.getAnimatedFraction()));
        view.invalidate();
    }
}
