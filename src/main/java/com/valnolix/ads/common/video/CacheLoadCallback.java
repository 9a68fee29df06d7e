/*
 * Receives the outcome of loading one video URL through the cache and turns it into tasks posted
 * on the player view: a loaded file leads to LoadStartTask and then CachedVideoTask, and an error
 * leads to CacheErrorTask. isPlayable is the shared guard those tasks use before touching the
 * view's PlayerController.
 */
package com.valnolix.ads.common.video;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.video.cache.CacheCallback;
import com.valnolix.ads.common.video.cache.CacheSource;

import java.io.File;

public final class CacheLoadCallback implements CacheCallback {

    public final String url;
    public final VideoPlayerView controller;

    public CacheLoadCallback(VideoPlayerView videoPlayerView, String str) {
        this.controller = videoPlayerView;
        this.url = str;
    }

    /**
     * Returns false when the view is released and true when it holds a PlayerController; a live
     * view with no controller is treated as fatal, and the listener is told through onRelease
     * before false is returned.
     */
    public static boolean isPlayable(CacheLoadCallback cacheLoadCallback) {
        VideoPlayerView view = cacheLoadCallback.controller;
        if (view.released) {
            AdLog.warn(TAG, "Player already released, skip cache callback");
            return false;
        }
        if (view.controller != null) {
            return true;
        }
        AdLog.error(TAG, "PlayerController is null, cannot set data source");
        VideoPlaybackCallback callback = cacheLoadCallback.controller.playerListener;
        if (callback != null) {
            callback.onRelease();
        }
        return false;
    }

    @Override
    public final void onCacheLoaded(File file, int i) {
        String type = CacheSource.describe(i);
        AdLog.info(TAG, "Video loaded from " + type + ": " + url);
        controller.post(new LoadStartTask(this));
        controller.post(new CachedVideoTask(this, file));
    }

    @Override
    public final void onCacheError(String str) {
        AdLog.error(TAG, "Failed to load video from cache: " + str + " for URL: " + url);
        controller.post(new CacheErrorTask(this));
    }

    private static final String TAG = "ValnoLixVideoPlayer";
}
