/*
 * Per-frame update that moves the hand to the animator's current PointF and redraws, leaving alpha
 * and radius alone; the animator must yield PointF values or the cast throws.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;
import android.graphics.PointF;

public final class RippleHandPositionListener implements ValueAnimator.AnimatorUpdateListener {
    public final RippleHandView view;

    public RippleHandPositionListener(RippleHandView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        view.handPosition = (PointF) animation.getAnimatedValue();
        view.invalidate();
    }
}
