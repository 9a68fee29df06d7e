/*
 * Warms caches for one ad before it is shown. preload puts the icon URL and the creative image URL
 * into a set and hands each distinct non-empty one to the image loader, all with one shared
 * listener. It then passes a single material URL to the material preloader. The class keeps no
 * per-ad state, and a missing context, loader or URL makes a step quietly do nothing.
 */
package com.fl.saas;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fl.saas.adx.util.DeviceUtil;
import com.fl.saas.adx.util.FLImageLoader;
import com.fl.saas.adx.util.LogcatUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

abstract class AdCachePool{
    /**
     * Shared by every image load; a failed load is ignored.
     */
    private static final FLImageLoader.OnBitmapLoadListener bitmapListener = new FLImageLoader.OnBitmapLoadListener() {
        @Override
        public void onBitmapLoaded(String url, Bitmap bitmap, boolean fromCache) {
            // Only bitmaps served from the loader's cache go on to ImageCacheManager; freshly
            // downloaded ones stop here.
            if (!fromCache) {
                return;
            }
            ImageCacheManager imageCacheManager 	= ImageCacheManager.getInstance();
            imageCacheManager.cacheImage(url, FLImageLoader.EMPTY_BYTES_LISTENER);
        }

        @Override
        public void onBitmapLoadFailed(String s, String s1) {

        }
    };

    /**
     * Skips a null set and null or empty URLs, so the loop below only sees real strings.
     */
    private static void addToSet(Set urls, String url) {
        if (urls != null && !TextUtils.isEmpty(url)) {
            urls.add(url);
        }
    }

    private static void preloadImages(AdData adData) {
        Context context 	= DeviceUtil.getContext();
        if (context == null) {
            return;
        }

        FLImageLoader imageLoader = FLImageLoader.getInstance(context);
        if (imageLoader == null) {
            return;
        }

        Set set = new HashSet (); // 去重，避免同一 URL 重复预加载
        addToSet(set, adData.iconUrl);

        // Each link is checked, so an ad without material info, creative or image contributes only
        // its icon URL.
        if (adData.materialInfo != null && adData.materialInfo.creative != null &&
                adData.materialInfo.creative.image != null) {
            addToSet(set, adData.materialInfo.creative.image.url);
        }

        Iterator it = set.iterator();
        while (it.hasNext()) {
            loadImage(imageLoader, (String) it.next());
        }
    }

    private static void preloadMaterial(AdData adData) {
        String materialUrl = adData.materialUrl;

        // The top-level materialUrl wins, and the creative URL is used only when it is empty; for
        // example, materialUrl "" with creative.url set preloads the creative URL.
        if (TextUtils.isEmpty(materialUrl) && adData.materialInfo != null && adData.materialInfo.creative != null) {
            materialUrl = adData.materialInfo.creative.url;
        }

        if (TextUtils.isEmpty(materialUrl)) {
            return;
        }

        Context context = DeviceUtil.getContext();
        if (context == null) {
            return;
        }

        MaterialPreloader.getInstance().preload(context, materialUrl, 0);
    }

    public static void preload(AdData adData) {
        if (adData == null) {
            return;
        }
        // Images run before material under one try, so an exception while preloading images also
        // skips the material step and the log line.
        try {
            preloadImages(adData);
            preloadMaterial(adData);
            LogcatUtil.d("FLSDK-AdCachePool", "cache_preload_material placeId=" + adData.placeId + " reqId=" + adData.reqId);
        } catch (Throwable t) {
            LogcatUtil.debug(t);
        }
    }

    private static void loadImage(FLImageLoader imageLoader, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Caught per URL so one bad image does not stop the remaining URLs in the loop.
        try {
            imageLoader.loadBitmap(url, bitmapListener);
        } catch (Throwable t) {
            LogcatUtil.debug(t);
        }
    }
}
