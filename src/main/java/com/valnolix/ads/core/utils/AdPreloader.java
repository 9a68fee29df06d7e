/*
 * Warms the video cache and the image cache for an ad without touching any view. preloadAssets
 * walks from AdItem to AdInfo and acts only for materialType 2. In that case it asks
 * VideoCacheManager to cache downloadUrl and asks ImageLoader to fetch a cover, using a
 * CoverPreloadCallback that only logs. Every failure is swallowed, so callers never see an
 * exception.
 */
package com.valnolix.ads.core.utils;

import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.ImageLoader;
import com.valnolix.ads.common.video.cache.VideoCacheManager;
import com.valnolix.ads.core.modle.AdInfo;
import com.valnolix.ads.core.modle.AdItem;

/**
 * 资源预加载（视频 / 封面）
 */
public abstract class AdPreloader {

    /**
     * 视频素材：缓存视频并预加载封面
     */
    public static void preloadAssets(AdItem adData) {
        try {
            if (adData == null) {
                return;
            }
            AdInfo adInfo = adData.adInfo;
            if (adInfo == null) {
                return;
            }

            // 1) 视频素材：预缓存
            if (adInfo.materialType == 2) {
                String videoUrl = adInfo.downloadUrl;
                if (!TextUtils.isEmpty(videoUrl)) {
                    // Caught on its own so that a failed video preload still lets the cover
                    // preload run.
                    try {
                        VideoCacheManager.getInstance().preload(videoUrl);
                    } catch (Throwable e) {
                        AdLog.warn(" preload video fail: " + e.getMessage());
                    }
                }

                // 视频封面（videoUrl 优先，其次 landingPage）
                String coverUrl;
                // Example: an empty videoUrl with landingPage "x" loads "x"; if both are empty, no
                // cover is requested.
                if (TextUtils.isEmpty(adInfo.videoUrl)) {
                    coverUrl = adInfo.landingPage;
                } else {
                    coverUrl = adInfo.videoUrl;
                }

                if (!TextUtils.isEmpty(coverUrl)) {
                    try {
                        ImageLoader.getInstance().load(coverUrl, new CoverPreloadCallback(coverUrl));
                    } catch (Throwable e) {
                        AdLog.warn(" preload cover exception: " + e.getMessage());
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
