/*
 * Puts a prepared blurred bitmap into the splash layout's blur background view.
 */
package com.valnolix.ads.core.ui.widget;

import android.graphics.Bitmap;
import android.widget.ImageView;

public final class SetBlurBitmapRunnable implements Runnable {

    public final BaseSplashLayout layout;
    public final Bitmap bitmap;

    public SetBlurBitmapRunnable(BaseSplashLayout layout, Bitmap bitmap) {
        this.layout = layout;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        ImageView imageView = layout.blurBackgroundView;
        // With no view to receive it, the bitmap is recycled so its pixel memory is freed
        // immediately.
        if (imageView == null) {
            bitmap.recycle();
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }
}
