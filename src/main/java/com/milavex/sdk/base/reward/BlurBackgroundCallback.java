/*
 * Takes a loaded bitmap for a RewardOneView and uses it twice. It becomes the sharp poster, sized
 * to the screen width minus two side margins while keeping the bitmap's aspect ratio. A copy
 * blurred with radius 25 becomes the background image. The poster is filled only while it has no
 * drawable, so a later bitmap leaves it alone, but the blurred background is replaced every time.
 * A failed load changes nothing.
 */
package com.milavex.sdk.base.reward;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.milavex.sdk.R;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.BlurUtils;
import com.milavex.sdk.core.DensityUtils;
import com.milavex.sdk.core.ImageCallback;

class BlurBackgroundCallback implements ImageCallback {
    final RewardOneView rewardOneView;

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {

        AdLog.debug("RewardView_one  onBitmapLoaded ------------: " + bitmap);
        if (bitmap != null) {
            // Only the first bitmap sets the poster's size, corner radius and image; once a
            // drawable is present this block is skipped.
            if (rewardOneView.postImage.getDrawable() == null) {
                ViewGroup.LayoutParams lp = rewardOneView.postImage.getLayoutParams();
                // Without layout params the bitmap is still shown, just at whatever size the
                // layout already gives it.
                if (lp != null) {
                    // If milavex_50 is 150 px on a 1080 px wide screen, the width is 1080 - 2 * 150
                    // = 780. An 800x400 bitmap then gets a height of 780 * 400 / 800 = 390, with
                    // integer division truncating.
                    int layoutWidth = DensityUtils.getScreenWidth() - (int) DensityUtils.getDimension(R.dimen.milavex_50) * 2;
                    // 根据宽高比计算高度
                    lp.width = layoutWidth;
                    lp.height = layoutWidth * bitmap.getHeight() / bitmap.getWidth();
                }
                rewardOneView.postImage.setRadius(10);
                rewardOneView.postImage.setImageBitmap(bitmap);
            }
            // 生成模糊背景
            Bitmap blurredBitmap = BlurUtils.blur(rewardOneView.context, bitmap, 25f);
            ImageView blurImage = rewardOneView.blurImage;
            // The blur is computed even when blurImage is null; the result is then simply not
            // shown.
            if (blurImage != null) {
                blurImage.setImageBitmap(blurredBitmap);
            }
        }
    }

    @Override
    public void onLoadFailed(Exception exception) {

    }

    public BlurBackgroundCallback(RewardOneView rewardOneView) {
        this.rewardOneView = rewardOneView;
    }
}
