/*
 * Chooses the data source once the cache has produced a file, and is posted just after
 * LoadStartTask by onCacheLoaded. A readable, non-empty file that VideoFileUtils accepts is played
 * through its file URI. Every other outcome falls back to the original network URL held by the
 * owning CacheLoadCallback, and all work is skipped if the view was released in the meantime.
 */
package com.valnolix.ads.common.video;

import android.net.Uri;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.VideoFileUtils;

import java.io.File;

public final class CachedVideoTask implements Runnable {
    public final CacheLoadCallback owner;
    public final File cacheFile;

    public CachedVideoTask(CacheLoadCallback cacheLoadCallback, File file) {
        this.owner = cacheLoadCallback;
        this.cacheFile = file;
    }

    @Override
    public final void run() {
        try {
            CacheLoadCallback callback = owner;
            if (callback.controller.released) {
                AdLog.warn(TAG, "Player already released, skipping cache processing");
                return;
            }
            if (CacheLoadCallback.isPlayable(callback)) {
                // A missing, unreadable or empty file is never handed to the player; for example,
                // a file whose length() is 0 takes this branch and the original URL is used
                // instead.
                if (!cacheFile.exists() || !cacheFile.canRead() || cacheFile.length() <= 0) {
                    AdLog.error(TAG, "Temp file is invalid: exists=" + cacheFile.exists() + ", canRead=" + cacheFile.canRead() + ", size=" + cacheFile.length());
                    AdLog.info(TAG, "Fallback to direct URL due to invalid temp file: " + owner.url);
                    CacheLoadCallback callback2 = owner;
                    PlayerController playerController2 = callback2.controller.controller;
                    playerController2.dispatchNow(new DataSourceTask(playerController2, callback2.url));
                } else {
                    String uri = Uri.fromFile(cacheFile).toString();
                    // The file URI is built before the format check but is only used when the
                    // check passes; an unsupported format also falls back to the URL.
                    if (VideoFileUtils.isValidVideoFile(cacheFile)) {
                        AdLog.info(TAG, "Setting cached video");
                        PlayerController playerController = owner.controller.controller;
                        playerController.dispatchNow(new DataSourceTask(playerController, uri));
                    } else {
                        AdLog.error(TAG, "Cached file format not supported");
                        AdLog.info(TAG, "Fallback to direct URL due to unsupported format: ");
                        CacheLoadCallback callback3 = owner;
                        PlayerController playerController3 = callback3.controller.controller;
                        playerController3.dispatchNow(new DataSourceTask(playerController3, callback3.url));
                    }
                }
            }
        } catch (Exception e) {
            AdLog.error(TAG, "Error processing cached video: " + e.getMessage(), e);
            // A second fallback to the URL is tried only while the view is still live and
            // playable; if that attempt also throws, the listener's onRelease is called.
            try {
                CacheLoadCallback callback4 = owner;
                if (!callback4.controller.released && CacheLoadCallback.isPlayable(callback4)) {
                    CacheLoadCallback callback5 = owner;
                    PlayerController playerController5 = callback5.controller.controller;
                    playerController5.dispatchNow(new DataSourceTask(playerController5, callback5.url));
                }
            } catch (Exception e2) {
                AdLog.error(TAG, "Error during fallback to direct URL", e2);
                VideoPlaybackCallback callback6 = owner.controller.playerListener;
                if (callback6 != null) {
                    e2.getMessage();
                    callback6.onRelease();
                }
            }
        }
    }

    private static final String TAG = "ValnoLixVideoPlayer";
}
