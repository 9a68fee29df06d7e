/*
 * Completion callback for cover preloading that only logs the outcome with the cover URL. The
 * loaded bitmap or GIF bytes are discarded rather than kept or drawn.
 */
package com.valnolix.ads.core.utils;

import android.graphics.Bitmap;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoadCallback;

/**
 * 封面预加载回调
 *
 * 仅用于预热缓存，不改动任何 UI
 */
public final class CoverPreloadCallback implements ImageLoadCallback {

    public final String coverUrl;

    public CoverPreloadCallback(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        AdLog.debug(" cover preloaded: " + coverUrl);
    }

    @Override
    public void onGifLoaded(byte[] bytes) {
        AdLog.debug(" gif cover preloaded: " + coverUrl);
    }

    @Override
    public void onLoadFailed(Exception error) {
        // Only the URL is logged; the exception's message is not included.
        AdLog.warn(" preload cover fail: " + coverUrl);
    }
}
