/*
 * Chains ripple hand animations: when the animator it listens to ends, it starts the hand view's
 * move animator. A cancelled animator also reports an end, so cancelling one still starts the
 * move.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RippleMoveAnimListener extends AnimatorListenerAdapter {

    public final RippleHandView rippleHandView;

    public RippleMoveAnimListener(RippleHandView rippleHandView) {
        this.rippleHandView = rippleHandView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        rippleHandView.moveAnimator.start();
    }
}
