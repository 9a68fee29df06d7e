/*
 * Hands a loaded bitmap to an image callback as a Runnable, so the hand-off can be posted to
 * another thread; a null or recycled bitmap is reported through onLoadFailed instead.
 */
package com.valnolix.ads.common.utils;

import android.graphics.Bitmap;

public final class BitmapDeliveryTask implements Runnable {
    public final Bitmap bitmap;
    public final ImageLoadCallback callback;

    public BitmapDeliveryTask(Bitmap bitmap, ImageLoadCallback imageLoadCallback) {
        this.bitmap = bitmap;
        this.callback = imageLoadCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A recycled bitmap counts as a failure as well, since drawing it would throw; with a null
        // callback nothing happens on either path.
        if (this.bitmap == null || this.bitmap.isRecycled()) {
            if (this.callback != null) {
                this.callback.onLoadFailed(new RuntimeException("bitmap is null or recycled"));
            }
        } else if (this.callback != null) {
            this.callback.onBitmapLoaded(this.bitmap);
        }
    }
}
