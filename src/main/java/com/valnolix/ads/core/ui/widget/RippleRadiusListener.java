/*
 * Grows the ripple and its stroke ring from the animator's Float progress, fades the ripple, then
 * redraws.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;

public final class RippleRadiusListener implements ValueAnimator.AnimatorUpdateListener {
    public final RippleHandView view;

    public RippleRadiusListener(RippleHandView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float progress = ((Float) animation.getAnimatedValue()).floatValue();
        // Progress 0.5 gives radius 20, stroke radius 30 and alpha 127; progress outside 0..1
        // pushes alpha outside 0..255.
        view.rippleRadius = 40.0f * progress;
        view.strokeRadius = view.rippleRadius + 10.0f;
        view.rippleAlpha = (int) (255.0f * (1.0f - progress));
        view.invalidate();
    }
}
