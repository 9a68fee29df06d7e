/*
 * One-shot global layout listener that shows the native shake view once its tree has been laid
 * out.
 */
package com.valnolix.ads.core.ui.widget;

import android.view.ViewTreeObserver;

public final class NativeShakeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final NativeShakeView nativeView;

    public NativeShakeLayoutListener(NativeShakeView nativeView) {
        this.nativeView = nativeView;
    }

    @Override
    public final void onGlobalLayout() {
        // Removal goes through the view's saved observer and only while that observer is alive,
        // because a dead observer throws on removal; show runs either way.
        if (nativeView.viewTreeObserver != null && nativeView.viewTreeObserver.isAlive()) {
            nativeView.viewTreeObserver.removeOnGlobalLayoutListener(this);
        }

        nativeView.show();
    }
}
