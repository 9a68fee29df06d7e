/*
 * Applies an image loaded for the second-confirm screen as the background of a container frame,
 * and keeps the image URL only for error reporting. Of the three loader callbacks, only the bitmap
 * callback changes the view: raw bytes are ignored and a failure just logs.
 */
package com.valnolix.ads.core.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;

public final class BackgroundImageCallback implements ImageLoadCallback {

    public final FrameLayout container;
    public final String imageUrl;
    public final SecondConfirmLayout layout;

    public BackgroundImageCallback(SecondConfirmLayout layout, FrameLayout container, String imageUrl) {
        this.layout = layout;
        this.container = container;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void onBytesLoaded(byte[] bytes) {
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap leaves the container's current background untouched.
        if (bitmap != null) {
            container.setBackground(new BitmapDrawable(layout.getResources(), bitmap));
        }
    }

    @Override
    public final void onLoadFailed(Exception exception) {
        AdLog.error("Failed to load background image: " + imageUrl);
    }
}
