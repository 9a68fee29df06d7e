/*
 * Positions the owner's slide container near the bottom-left, horizontally aligned with the slide
 * view. It acts only once the slide view has a positive width. It converts the view's drawing rect
 * into the owner's coordinates and sets gravity and margins on the container's FrameLayout params.
 */
package com.milavex.sdk.core;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

class SlideUpPositioner implements Runnable {
    final InterstitialAdView owner;

    public SlideUpPositioner(InterstitialAdView interstitialAdView) {
        this.owner = interstitialAdView;
    }

    @Override // java.lang.Runnable
    public void run() {
        try {
            if (this.owner.slideView != null && this.owner.slideView.getWidth() > 0) {
                Rect rect = new Rect();
                this.owner.slideView.getDrawingRect(rect);
                // After the offset, rect.left is the slide view's left edge in the owner's
                // coordinates, which the left margin builds on.
                this.owner.offsetDescendantRectToMyCoords(this.owner.slideView, rect);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) InterstitialAdView.getSlideContainer(
                        this.owner).getLayoutParams();
                layoutParams.gravity = Gravity.START | Gravity.BOTTOM;
                layoutParams.leftMargin = rect.left + DensityUtils.dp(60.0f);
                layoutParams.bottomMargin = DensityUtils.dp(162.0f);
                InterstitialAdView.getSlideContainer(this.owner).setLayoutParams(layoutParams);
                return;
            }
        } catch (Exception e) {
            AdLog.w("InterstitialView_one", "Failed to position SlideUpView: " + e.getMessage());
        }
    }
}
