/*
 * Blurs a given bitmap and passes the result to an ImageBlurBackground, unless that background has
 * already been released.
 */
package com.valnolix.ads.core.ui;

import android.graphics.Bitmap;

import com.valnolix.ads.common.utils.BitmapBlurUtils;

/**
 * 把静态位图模糊后交给 ImageBlurBackground 显示。
 */
public final class BlurImageTask implements Runnable {
    public final ImageBlurBackground blurBackground;
    public final Bitmap bitmap;

    public BlurImageTask(ImageBlurBackground blurBackground, Bitmap bitmap) {
        this.blurBackground = blurBackground;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (blurBackground.released) {
            return;
        }
        Bitmap blurred = BitmapBlurUtils.blur(bitmap, 8);
        // Nothing is shown if blurring fails or returns the same bitmap, and the source bitmap is
        // never recycled here.
        if (blurred != null && blurred != bitmap) {
            blurBackground.showBlurBackground(blurred);
        }
    }
}
