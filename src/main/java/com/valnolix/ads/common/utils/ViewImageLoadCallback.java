/*
 * Shows loaded images in a given View: a bitmap becomes an ImageView's image or, for any other
 * view, its background drawable, and GIF bytes are set and animated only on a GifImageView.
 * Failures and GIF data for other view types are ignored, leaving the view unchanged.
 */
package com.valnolix.ads.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valnolix.ads.core.ui.gif.GifImageView;

public final class ViewImageLoadCallback implements ImageLoadCallback {
    public final View view;

    public ViewImageLoadCallback(View view) {
        this.view = view;
    }

    @Override // com.valnolix.ads.common.utils.ImageLoadCallback
    public final void onLoadFailed(Exception e) {
    }

    @Override // com.valnolix.ads.common.utils.ImageLoadCallback
    public final void onBitmapLoaded(Bitmap bitmap) {
        // A null or recycled bitmap leaves the view as it is.
        if (bitmap != null && !bitmap.isRecycled()) {
            if (this.view instanceof ImageView) {
                ((ImageView) this.view).setImageBitmap(bitmap);
                return;
            }
            // As a background the BitmapDrawable replaces any existing background and is drawn to
            // the view's bounds.
            this.view.setBackground(new BitmapDrawable(this.view.getResources(), bitmap));
        }
    }

    @Override // com.valnolix.ads.common.utils.ImageLoadCallback
    public final void onGifLoaded(byte[] bytes) {
        if (bytes != null) {
            if (this.view instanceof GifImageView) {
                ((GifImageView) this.view).setBytes(bytes);
                ((GifImageView) this.view).startAnimation();
            }
        }
    }
}
