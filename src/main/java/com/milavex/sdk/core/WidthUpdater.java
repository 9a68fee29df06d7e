/*
 * Picks a display width for a NativeAdView from the nearest ancestor with a positive width, then
 * falls back to the view's own width and its measured width. The result is capped at the
 * configured width in pixels, stored on the view, and the width marked resolved. Does nothing once
 * the view is destroyed.
 */
package com.milavex.sdk.core;

import android.view.View;
import android.view.ViewParent;

/**
 * 按父容器、上一级容器或视图自身的宽度确定展示宽度，并以配置宽度为上限。
 */
class WidthUpdater implements Runnable {
    final NativeAdView view;

    @Override
    public void run() {
        if (NativeAdView.isDestroyed(view)) {
            return;
        }
        int contentWidth = 0;
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof View) {
                View parentView = (View) parent;
                if (parentView.getWidth() > 0) {
                    contentWidth = parentView.getWidth();
                }
            }
            // The grandparent is consulted only when the parent gave no positive width.
            if (contentWidth <= 0 && parent != null && (parent.getParent() instanceof View)) {
                View grandParent = (View) parent.getParent();
                if (grandParent.getWidth() > 0) {
                    contentWidth = grandParent.getWidth();
                }
            }
        } catch (Throwable t) {
            // Any error while reading ancestors drops their result and falls through to the view's
            // own sizes.
            contentWidth = 0;
        }
        if (contentWidth <= 0) {
            contentWidth = view.getWidth();
        }
        // If every source gives 0, a width of 0 is stored and still marked resolved.
        if (contentWidth <= 0) {
            contentWidth = view.getMeasuredWidth();
        }
        int dimensionPixelSize = DensityUtils.toPx((float) view.config.getWidthDp());
        int realWidth = contentWidth;
        // Example: parent 1080 px and a configured width converting to 960 px gives 960; a
        // configured width of 0 leaves the content width uncapped.
        if (dimensionPixelSize > 0) {
            realWidth = Math.min(contentWidth, dimensionPixelSize);
        }
        NativeAdView.setLayoutWidth(view, realWidth);
        NativeAdView.setWidthResolved(view, true);
    }

    public WidthUpdater(NativeAdView nativeAdView) {
        view = nativeAdView;
    }
}
