/*
 * Slides a view into a container, optionally pushing an old view out at the same time; both
 * animations last 600 ms and decelerate. A null container or new view does nothing.
 */
package com.milavex.sdk.core;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class SlideTransition {

    public static void slideViews(ViewGroup viewGroup, View oldView, View view, ViewGroup.LayoutParams layoutParams, TransitionListener transitionListener) {
        if (viewGroup == null || view == null) {
            return;
        }
        // The new view is added with the given params only when it has no parent, so an already
        // attached view is animated in place.
        if (view.getParent() == null) {
            viewGroup.addView(view, layoutParams);
        }
        TranslateAnimation animIn = new TranslateAnimation(1, 1.0f, 1, 0.0f, 1, 0.0f, 1, 0.0f);
        animIn.setDuration(600);
        animIn.setInterpolator(new DecelerateInterpolator());
        // With an old view, the listener goes on the outgoing animation; without one, it goes on
        // the incoming animation below.
        if (oldView != null) {
            TranslateAnimation animOut = new TranslateAnimation(1, 0.0f, 1, -1.0f, 1, 0.0f, 1, 0.0f);
            animOut.setDuration(600);
            animOut.setInterpolator(new DecelerateInterpolator());
            animOut.setAnimationListener(new SlideOutListener(viewGroup, oldView, transitionListener, view));
            view.startAnimation(animIn);
            oldView.startAnimation(animOut);
            return;
        }
        animIn.setAnimationListener(new SlideInListener(transitionListener, view));
        view.startAnimation(animIn);
    }
}
