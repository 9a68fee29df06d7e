/*
 * Adds a hint view to a container, full width, with its top 20dp above the container's measured
 * bottom, and centres its text.
 */
package com.milavex.sdk.core;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

class TextLayoutRunnable implements Runnable {
    final BaseOverlayView container;
    final TextView hintView;
    public TextLayoutRunnable(BaseOverlayView container, TextView hintView) {
        this.container = container;
        this.hintView = hintView;
    }

    @Override
    public void run() {
        AdLog.log("-----getMeasuredHeight: " + this.container.getMeasuredHeight());
        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(
                -1,
                -2
        );
        // Uses the measured height, so this must run after measurement. For a 600px container
        // where dp(20) is 60px, the margin is 540px; an unmeasured container gives -60px.
        layoutParams.setMargins(
                0,
                this.container.getMeasuredHeight() - DensityUtils.dp(20.0f),
                0,
                0
        );
        this.container.addView(this.hintView, layoutParams);
        // 17 is Gravity.CENTER.
        this.hintView.setGravity(17);
    }
}
