/*
 * Frees the blur resources of an ImageBlurBackground: it clears that background's tag on the root
 * view, empties the blur ImageView and recycles the view's bitmap.
 */
package com.valnolix.ads.core.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valnolix.ads.R;

/**
 * 释放模糊背景资源：解除根视图上的 tag、清空 ImageView 的图片、recycle bitmap。
 */
public final class ReleaseBlurTask implements Runnable {
    public final ImageBlurBackground blurBackground;

    public ReleaseBlurTask(ImageBlurBackground blurBackground) {
        this.blurBackground = blurBackground;
    }

    @Override
    public void run() {
        View root = blurBackground.taggedRoot;
        // Nulling the field before use turns a repeated run into a no-op.
        blurBackground.taggedRoot = null;
        // The tag is cleared only while it still points to this background, so a tag that another
        // background set on the same root is kept.
        if (root != null && root.getTag(R.id.valnolix_feed_image_blur) == blurBackground) {
            root.setTag(R.id.valnolix_feed_image_blur, null);
        }
        ImageView view = blurBackground.blurView;
        blurBackground.blurView = null;
        if (view != null) {
            Drawable drawable = view.getDrawable();
            // The drawable is detached first, so the view never draws the bitmap recycled below.
            view.setImageDrawable(null);
            recycleDrawable(drawable);
        }
    }

    private static void recycleDrawable(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
