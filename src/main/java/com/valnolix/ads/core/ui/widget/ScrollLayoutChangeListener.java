/*
 * Once the scroll splash layout has a real height, sizes its content frame to 35% of that height
 * and starts the guide animation when animation is enabled.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;
import android.widget.FrameLayout;

public final class ScrollLayoutChangeListener implements View.OnLayoutChangeListener {

    public final FrameLayout contentLayout;
    public final SplashScrollLayout scrollLayout;

    public ScrollLayoutChangeListener(SplashScrollLayout scrollLayout, FrameLayout contentLayout) {
        this.scrollLayout = scrollLayout;
        this.contentLayout = contentLayout;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layout passes with zero or negative height are skipped, and the listener stays attached
        // until a pass has height.
        if (bottom > top) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            // For example, a 2000 px tall layout gives a 700 px content frame.
            params.height = Math.round((bottom - top) * 0.35F);
            contentLayout.setLayoutParams(params);
            // Detached after the first sized pass, so later layouts neither resize the frame again
            // nor restart the guide.
            scrollLayout.removeOnLayoutChangeListener(this);
            if (scrollLayout.withAnimation) {
                scrollLayout.guideView.startAnimation();
            }
        }
    }
}
