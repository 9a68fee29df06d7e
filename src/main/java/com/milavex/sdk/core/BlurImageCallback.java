/*
 * Image callback that shows a loaded bitmap blurred with radius 20, center-cropped, at 0.6 alpha
 * in the target view. Load failures are ignored.
 */
package com.milavex.sdk.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

class BlurImageCallback implements ImageCallback {
	final AdContainerView host;
	final ImageView target;

	public BlurImageCallback(AdContainerView host, ImageView target) {
		this.host = host;
		this.target = target;
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		try {
			Bitmap blurred = BlurUtils.blur(this.host.getContext(), bitmap, 20.0f);
			this.target.setScaleType(ImageView.ScaleType.CENTER_CROP);
			this.target.setImageBitmap(blurred);
			this.target.setAlpha(0.6f);
		} catch (Throwable th) {
			this.target.setImageBitmap(bitmap);
			this.target.setAlpha(0.6f);
		}
	}

	@Override
	public void onLoadFailed(Exception e) {
	}
}
