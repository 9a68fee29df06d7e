package com.valnolix.ads.core.utils;

import android.graphics.Bitmap;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;
import com.valnolix.ads.core.ui.ImageBlurBackground;
import com.valnolix.ads.core.ui.gif.GifImageView;

/**
 * Fills an interstitial's image view and its blurred background from one image load. Both bitmaps
 * and GIF bytes go to both targets, and failures are logged with the URL.
 */
public final class InterstitialImageLoadCallback implements ImageLoadCallback {

    public final GifImageView imageView;
    public final ImageBlurBackground blurBackground;
    public final String url;

    public InterstitialImageLoadCallback(GifImageView iv,
                                         ImageBlurBackground bg,
                                         String url) {
        this.imageView = iv;
        this.blurBackground = bg;
        this.url = url;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null or recycled bitmap leaves both the image and the background unchanged.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            blurBackground.apply(bitmap);
        }
    }

    @Override
    public void onGifLoaded(byte[] gifBytes) {
        // A null array returns before either target is touched; otherwise the same bytes feed the
        // view, its animation and the blur.
        if (gifBytes == null) {
            return;
        }

        imageView.setBytes(gifBytes);
        imageView.startAnimation();
        blurBackground.apply(gifBytes);
    }

    @Override
    public void onLoadFailed(Exception e) {
        // e may be null, in which case the message part is an empty string.
        AdLog.error(
                "interstitial load image fail url=" + url +
                        " " + (e == null ? "" : e.getMessage())
        );
    }
}
