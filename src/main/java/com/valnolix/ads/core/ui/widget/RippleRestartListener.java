/*
 * Each time the animation it is attached to ends, rippleAnimator is started again, which loops the
 * ripple when attached to that same animator.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RippleRestartListener extends AnimatorListenerAdapter {
    public final RippleHandView view;

    public RippleRestartListener(RippleHandView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        view.rippleAnimator.start();
    }
}
