/*
 * Fills a reward ad's image view and blurred background from one image load, for both still
 * bitmaps and GIF bytes, and logs the URL on failure.
 */
package com.valnolix.ads.core.utils;

import android.graphics.Bitmap;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;
import com.valnolix.ads.core.ui.ImageBlurBackground;
import com.valnolix.ads.core.ui.gif.GifImageView;

public final class RewardImageLoadCallback implements ImageLoadCallback {

    public final GifImageView imageView;
    public final ImageBlurBackground blurBackground;
    public final String url;

    public RewardImageLoadCallback(GifImageView iv,
                                   ImageBlurBackground bg,
                                   String url) {
        this.imageView = iv;
        this.blurBackground = bg;
        this.url = url;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // Null or recycled bitmaps are ignored, leaving both the image and the background as they
        // were.
        if (bitmap != null && !bitmap.isRecycled()) {
            imageView.setImageBitmap(bitmap);
            blurBackground.apply(bitmap);
        }
    }

    @Override
    public void onGifLoaded(byte[] gifBytes) {
        // Returns before touching either target, so a null GIF payload changes nothing.
        if (gifBytes == null) {
            return;
        }

        imageView.setBytes(gifBytes);
        // 图片加载完成后再启动动画
        imageView.startAnimation();

        blurBackground.apply(gifBytes);
    }

    @Override
    public void onLoadFailed(Exception e) {
        // A null exception produces an empty message part.
        AdLog.error(
                "reward load image fail url=" + url +
                        " " + (e == null ? "" : e.getMessage())
        );
    }
}
