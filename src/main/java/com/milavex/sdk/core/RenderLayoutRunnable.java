/*
 * Binds an ad unit into an already measured AdRenderView with an image box sized from the view
 * width. It picks a style from the screen-to-view width ratio and reports a render failure when
 * that ratio exceeds 2.
 */
package com.milavex.sdk.core;

import android.widget.RelativeLayout;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.NativeAdEventListener;
import com.milavex.sdk.base.models.MilavexAdUnit;

class RenderLayoutRunnable implements Runnable {

    final AdRenderView view;
    final MilavexAdUnit unit;

    @Override
    public void run() {
        // Any exception, including division by a measured width of 0, is dropped without reporting
        // anything.
        try {
            int screenWidth = DensityUtils.getScreenWidth();
            // Multiplying before dividing keeps precision: a measured width of 550 gives 550*20/55
            // = 200, and the height is 200*2/3 = 133.
            int dynamicWidth = this.view.getMeasuredWidth() * 20 / 55;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dynamicWidth, (dynamicWidth * 2) / 3);
            layoutParams.addRule(11);
            layoutParams.setMargins(DensityUtils.dp2px(5.0f), 0, 0, DensityUtils.dp2px(5.0f));
            this.view.bindAd(this.unit, layoutParams, "");
            this.view.layoutViews();
            AdRenderView adView = this.view;
            // The integer quotient decides the style: screen 1080 over view 500 gives 2, above
            // 1.5, so 10; over view 1080 it gives 1, so 13.
            adView.applyStyle(3, screenWidth / adView.getMeasuredWidth() > 1.5 ? 10 : 13);
            if (screenWidth / this.view.getMeasuredWidth() > 2) {
                NativeAdEventListener listener = this.view.adEventListener;
                if (listener != null) {
                    listener.onAdRenderFail(AdError.ERROR_AD_PLAY);
                }
            }
        } catch (Exception e) {
        }
    }

    public RenderLayoutRunnable(AdRenderView adRenderView, MilavexAdUnit milavexAdUnit) {
        this.view = adRenderView;
        this.unit = milavexAdUnit;
    }


}
