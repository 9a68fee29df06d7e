/*
 * Builds a blurred background from GIF data in three steps: the layout decodes the first frame,
 * the frame is blurred with argument 1, and the result goes to the layout's blur background.
 */
package com.valnolix.ads.core.ui.widget;

import android.graphics.Bitmap;

import com.valnolix.ads.common.utils.BitmapBlurUtils;

public final class GifBackgroundRunnable implements Runnable {

    public final BaseSplashLayout layout;
    public final byte[] gifData;

    public GifBackgroundRunnable(BaseSplashLayout layout, byte[] gifData) {
        this.layout = layout;
        this.gifData = gifData;
    }

    @Override
    public final void run() {
        Bitmap firstFrame = layout.decodeGifFirstFrame(gifData);
        // Data that cannot be decoded ends the task with no background change.
        if (firstFrame == null) {
            return;
        }

        Bitmap blurredFrame = BitmapBlurUtils.blur(firstFrame, 1);
        // When blurring fails, the decoded frame is recycled before giving up, because it will not
        // be shown.
        if (blurredFrame == null) {
            firstFrame.recycle();
            return;
        }

        layout.showBlurBackground(blurredFrame);
    }
}
