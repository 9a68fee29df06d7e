/*
 * Receives an image load result and hands a loaded bitmap, together with the target ImageView, to
 * PathDrawView.applyBitmap. This class ignores load failures.
 */
package com.milavex.sdk.core;

import android.graphics.Bitmap;
import android.widget.ImageView;

class ImageViewCallback implements ImageCallback {
	final PathDrawView imageLoader;
	final ImageView imageView;

	@Override
	public void onBitmapLoaded(final Bitmap bitmap) {
		PathDrawView.applyBitmap(imageLoader, imageView, bitmap);
	}

	@Override
	public void onLoadFailed(final Exception ex) {
	}

	public ImageViewCallback(PathDrawView imageLoader, ImageView imageView) {
		this.imageLoader = imageLoader;
		this.imageView = imageView;
	}
}
