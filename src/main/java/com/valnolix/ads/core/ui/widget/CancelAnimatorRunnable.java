/*
 * Stops a value animator from a posted task.
 */
package com.valnolix.ads.core.ui.widget;

import android.animation.ValueAnimator;

public final class CancelAnimatorRunnable implements Runnable {

    public final ValueAnimator animator;

    public CancelAnimatorRunnable(ValueAnimator animator) {
        this.animator = animator;
    }

    @Override
    public final void run() {
        // Update listeners are detached first, so none of them gets another frame callback while
        // the animator is being cancelled.
        animator.removeAllUpdateListeners();
        animator.cancel();
    }
}
