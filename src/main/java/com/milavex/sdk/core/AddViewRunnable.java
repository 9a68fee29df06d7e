/*
 * Moves a motion view into the owner's container, centred, and keeps its current on-screen size.
 * The view's width and height are read before it is detached. Its translation is then reset, and
 * it is re-added with margins computed from the container size.
 */
package com.milavex.sdk.core;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.milavex.sdk.base.natives.MilavexMotionView;

class AddViewRunnable implements Runnable {
    final PathDrawView owner;
    final MilavexMotionView view;

    public AddViewRunnable(PathDrawView pathDrawView, MilavexMotionView milavexMotionView) {
        this.owner = pathDrawView;
        this.view = milavexMotionView;
    }

    @Override
    public void run() {
        // Size is captured before removal because the new layout params reuse these exact
        // dimensions.
        int width2 = this.view.getWidth();
        int measuredHeight = this.view.getHeight();
        if (this.view.getParent() != null) {
            ((ViewGroup) this.view.getParent()).removeView(this.view);
        }
        this.view.setTranslationX(0f);
        this.view.setTranslationY(0f);
        int containerWidth = PathDrawView.getContainer(this.owner).getWidth();
        int containerHeight = PathDrawView.getContainer(this.owner).getHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width2, measuredHeight);
        // Centring example: a container 1080 wide and a view 600 wide give leftMargin (1080-600)/2
        // = 240. A view wider than the container yields a negative margin.
        layoutParams.leftMargin = (containerWidth - width2) / 2;
        layoutParams.topMargin = (containerHeight - measuredHeight) / 2;
        // Clipping is turned off on the container and on its parent, so the view can draw outside
        // the container's bounds.
        PathDrawView.getContainer(this.owner).setClipChildren(false);
        PathDrawView.getContainer(this.owner).setClipToPadding(false);
        if (PathDrawView.getContainer(this.owner).getParent() instanceof ViewGroup) {
            ((ViewGroup) PathDrawView.getContainer(this.owner).getParent()).setClipChildren(false);
        }
        PathDrawView.getContainer(this.owner).addView(this.view, layoutParams);
        // After re-adding, the widget view, when present, is refreshed so it redraws in the new
        // layout.
        if (this.view.getWidgetView() != null) {
            this.view.getWidgetView().refresh();
        }
    }
}
