/*
 * Recovers from a cache failure by playing the ad video straight from its original URL, and runs
 * once CacheLoadCallback.onCacheError posts it. If the view is released it does nothing, and any
 * exception ends in the player listener's onRelease.
 */
package com.valnolix.ads.common.video;

import com.valnolix.ads.common.log.AdLog;

public final class CacheErrorTask implements Runnable {
    public final CacheLoadCallback owner;

    public CacheErrorTask(CacheLoadCallback cacheLoadCallback) {
        this.owner = cacheLoadCallback;
    }

    @Override
    public final void run() {
        try {
            CacheLoadCallback callback = owner;
            if (callback.controller.released) {
                AdLog.warn(TAG, "Player already released, skipping cache error recovery");
                return;
            }
            // isPlayable re-checks released and also needs a non-null PlayerController; when the
            // controller is null it has already called onRelease itself, so nothing more is done
            // here.
            if (CacheLoadCallback.isPlayable(callback)) {
                AdLog.info(TAG, "Fallback to direct URL due to cache error: " + owner.url);
                CacheLoadCallback callback2 = owner;
                PlayerController playerController = callback2.controller.controller;
                playerController.dispatchNow(new DataSourceTask(playerController, callback2.url));
            }
        } catch (Exception e) {
            AdLog.error(TAG, "Error during cache error recovery", e);
            VideoPlaybackCallback playerListener = owner.controller.playerListener;
            if (playerListener != null) {
                e.getMessage();
                playerListener.onRelease();
            }
        }
    }

    private static final String TAG = "ValnoLixVideoPlayer";
}
