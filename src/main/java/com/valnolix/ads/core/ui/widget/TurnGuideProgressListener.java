/*
 * Copies the animator's current Float value into the guide view's progress and invalidates it so
 * the next draw uses it; non-Float values would fail the cast.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;

public final class TurnGuideProgressListener implements ValueAnimator.AnimatorUpdateListener {
    public final TurnGuideView view;

    public TurnGuideProgressListener(TurnGuideView view) {
        this.view = view;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.view.progress = ((Float) animation.getAnimatedValue()).floatValue();
        this.view.invalidate();
    }
}
