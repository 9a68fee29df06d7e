package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.text.TextUtils;

import ad.cache.AdCacheDatabase;

import config.AdConfig;

import log.ErrorLogger;

/**
 * Convenience helper to save and update ad cache entries using configured persistence settings.
 */
public abstract class AdCachePersistHelper {
    private static final String TAG = "AdCachePersistHelper";

    /**
     * Persist an ad fill payload if persistence is configured.
     *
     * @param bidRequestId originating bid request id
     * @param adType       ad type string
     * @param jsonResponse raw JSON response to persist
     */
    public static void saveAdCache(Context context, String bidRequestId, String adType, String jsonResponse) {
        if (!AdConfig.persistAdCache) return;
        if (TextUtils.isEmpty(bidRequestId) || TextUtils.isEmpty(adType)) return;
        try {
            // Hands the database the application context rather than the caller's, which may be an
            // Activity.
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return;
            }
            AdCacheDatabase
                    .getInstance(appContext)
                    .saveEntryAsync(appContext, bidRequestId, adType, jsonResponse, false);
        } catch (Throwable e) {
            ErrorLogger.logError(TAG, e);
        }
    }

    /**
     * Update the persisted entry of the given bid request if persistence is configured.
     *
     * @param bidRequestId originating bid request id
     */
    public static void deleteAdCache(Context context, String bidRequestId) {
        if (!AdConfig.persistAdCache) return;
        if (TextUtils.isEmpty(bidRequestId)) return;
        try {
            Context appContext = context.getApplicationContext();
            if (appContext == null) {
                return;
            }
            AdCacheDatabase
                    .getInstance(appContext)
                    .markUndeliveredAsync(appContext, bidRequestId);
        } catch (Throwable e) {
            ErrorLogger.logError(TAG, e);
        }
    }
}
