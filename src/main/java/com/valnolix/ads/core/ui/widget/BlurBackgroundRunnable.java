/*
 * Blurs a given bitmap and hands the result to the splash layout's blur background.
 */
package com.valnolix.ads.core.ui.widget;

import android.graphics.Bitmap;

import com.valnolix.ads.common.utils.BitmapBlurUtils;

public final class BlurBackgroundRunnable implements Runnable {

    public final BaseSplashLayout layout;
    public final Bitmap bitmap;

    public BlurBackgroundRunnable(BaseSplashLayout layout, Bitmap bitmap) {
        this.layout = layout;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        Bitmap blurredBitmap = BitmapBlurUtils.blur(bitmap, 8);
        // Nothing is shown when the blur yields null or returns the very same bitmap object, so
        // only a newly produced image reaches the layout.
        if (blurredBitmap != null && blurredBitmap != bitmap) {
            layout.showBlurBackground(blurredBitmap);
        }
    }
}
