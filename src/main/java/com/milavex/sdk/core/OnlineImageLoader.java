/*
 * Runnable that opens a URL and decodes the stream into a bitmap on whichever thread runs it. It
 * then posts either a ready task carrying the bitmap or a fail task to the view.
 */
package com.milavex.sdk.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

class OnlineImageLoader implements Runnable {
	final CountdownView2 view;
	final String url;
	public OnlineImageLoader(CountdownView2 view, String url) {
		this.view = view;
		this.url = url;
	}
	@Override
	public void run() {
		try {
			AdLog.debug("RedPacketRainView", "Loading online image: " + url);
			URL imageUrl = new URL(url);
			InputStream inputStream = imageUrl.openStream();
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				// The stream is closed even when decoding throws. That exception then reaches the
				// outer catch, which logs it and posts the fail task.
				inputStream.close();
			}
			// A null result from decodeStream means the data could not be decoded as an image. It
			// is reported with the same fail task as an exception.
			if (bitmap != null) {
				view.post(new OnlineImageReadyTask(this, bitmap));
			} else {
				AdLog.error("RedPacketRainView", "Failed to decode online image");
				view.post(new OnlineImageFailTask(view));
			}
		} catch (Exception e) {
			AdLog.error("RedPacketRainView", "Error loading online image: " + e.getMessage());
			view.post(new OnlineImageFailTask(view));
		}
	}
}
