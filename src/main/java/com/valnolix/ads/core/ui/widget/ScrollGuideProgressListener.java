/*
 * Copies each animated value into the scroll guide view's progress and invalidates the view so the
 * next draw uses it; the animator must produce Float values or the cast fails.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;

public final class ScrollGuideProgressListener implements ValueAnimator.AnimatorUpdateListener {

    public final ScrollGuideView guideView;

    public ScrollGuideProgressListener(ScrollGuideView guideView) {
        this.guideView = guideView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        guideView.progress = (Float) animation.getAnimatedValue();
        guideView.invalidate();
    }
}
