/*
 * Image-load callback that paints a loaded cover, either a still bitmap or GIF bytes, onto an
 * ImageBlurBackground, and logs the URL when loading fails.
 */
package com.valnolix.ads.core.utils;

import android.graphics.Bitmap;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;
import com.valnolix.ads.core.ui.ImageBlurBackground;

public final class BlurCoverLoadCallback implements ImageLoadCallback {

    public final ImageBlurBackground blurBackground;
    public final String url;

    public BlurCoverLoadCallback(ImageBlurBackground bg, String url) {
        this.blurBackground = bg;
        this.url = url;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null or recycled bitmap leaves the background untouched.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        blurBackground.apply(bitmap);
    }

    @Override
    public void onGifLoaded(byte[] gifBytes) {
        if (gifBytes == null) {
            return;
        }
        blurBackground.apply(gifBytes);
    }

    @Override
    public void onLoadFailed(Exception e) {
        // A null exception adds an empty message part instead of throwing.
        AdLog.error(
                "reward load blur cover fail url=" + url +
                        " " + (e == null ? "" : e.getMessage())
        );
    }
}
