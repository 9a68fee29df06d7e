/*
 * Chains ripple hand animations: when the animator it listens to ends, it starts the hand view's
 * return animator. A cancelled animator also reports an end, so cancelling one still starts the
 * return.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RippleReturnAnimListener extends AnimatorListenerAdapter {

    public final RippleHandView rippleHandView;

    public RippleReturnAnimListener(RippleHandView rippleHandView) {
        this.rippleHandView = rippleHandView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        rippleHandView.returnAnimator.start();
    }
}
