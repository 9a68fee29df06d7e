/*
 * Decodes the first GIF frame through the ImageBlurBackground, blurs it and shows the result,
 * unless the background is released or decoding fails.
 */
package com.valnolix.ads.core.ui;

import android.graphics.Bitmap;

import com.valnolix.ads.common.utils.BitmapBlurUtils;

/**
 * 把 GIF 首帧模糊后交给 ImageBlurBackground 显示。
 */
public final class GifBlurTask implements Runnable {
    public final ImageBlurBackground blurBackground;
    public final byte[] gifBytes;

    public GifBlurTask(ImageBlurBackground blurBackground, byte[] gifBytes) {
        this.blurBackground = blurBackground;
        this.gifBytes = gifBytes;
    }

    @Override
    public void run() {
        if (blurBackground.released) {
            return;
        }
        Bitmap frame = blurBackground.decodeGifFirstFrame(gifBytes);
        if (frame == null) {
            return;
        }
        // The decoded frame is owned here. It is recycled when blurring fails or yields a new
        // bitmap, and it is shown itself when blur returns it unchanged.
        Bitmap blurred = BitmapBlurUtils.blur(frame, 1);
        if (blurred == null) {
            frame.recycle();
            return;
        }
        if (blurred != frame && !frame.isRecycled()) {
            frame.recycle();
        }
        blurBackground.showBlurBackground(blurred);
    }
}
