/*
 * One-shot layout listener: on the first layout with positive height it sets the guide frame to
 * 30% of that height. It then unregisters itself from the turn layout and starts the guide
 * animation if the turn layout has withAnimation set.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.View;
import android.widget.FrameLayout;

public final class GuideHeightLayoutListener implements View.OnLayoutChangeListener {
    public final FrameLayout guideFrame;
    public final SplashTurnLayout turnLayout;

    public GuideHeightLayoutListener(SplashTurnLayout turnLayout, FrameLayout guideFrame) {
        this.turnLayout = turnLayout;
        this.guideFrame = guideFrame;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Layouts with zero or negative height are skipped, so the listener stays registered until
        // a real size arrives.
        if (bottom > top) {
            // the guide area takes 30% of the layout's height
            FrameLayout.LayoutParams guideParams = (FrameLayout.LayoutParams) guideFrame.getLayoutParams();
            // A 1000 px layout gives a 300 px guide; 1111 px gives round(333.3) = 333.
            guideParams.height = Math.round((bottom - top) * 0.3f);
            guideFrame.setLayoutParams(guideParams);
            // Removing itself limits the resize and animation start to one run, even though
            // setLayoutParams requests another layout pass.
            turnLayout.removeOnLayoutChangeListener(this);
            if (turnLayout.withAnimation) {
                turnLayout.guideView.startAnimation();
            }
        }
    }
}
