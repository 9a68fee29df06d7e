/*
 * Passes cache-strategy load events back into AdDataModel. onError and onResult reach the model
 * only while requireContext returns non-null for the listener, and any Throwable is turned into
 * error 60010 on the listener. onResult first stores the cache window on the model and then calls
 * handleResponse. onSuccess saves the raw response string under the model's cacheKey in two
 * separate stores.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.mob.ad.cache.AdCacheSelector;
import com.zenvero.qualarel.mob.ad.cache.AdLoadCacheStrategy;

import java.lang.ref.Reference;

import logging.ErrorLogger;

import storage.CachedAd;

public class AdDataModelCallback implements AdLoadCacheStrategy.LoadListener {
    public final AdDataModel.AdLoadListener callback;
    public final AdDataModel model;

    public AdDataModelCallback(AdDataModel adDataModel, AdDataModel.AdLoadListener adLoadListener) {
        this.model = adDataModel;
        this.callback = adLoadListener;
    }

    @Override // com.zenvero.qualarel.mob.ad.cache.AdLoadCacheStrategy.LoadListener
    public final void onError(int code, String message) {
        try {
            AdDataModel adDataModel = this.model;
            AdDataModel.AdLoadListener adLoadListener = this.callback;
            Handler handler = AdDataModel.mainHandler;
            // A null context means the load is dropped and the listener gets no callback at all.
            if (adDataModel.requireContext(adLoadListener) != null) {
                this.model.handleRequestError(this.callback, code, message);
            }
        } catch (Throwable th) {
            ErrorLogger.log("AdDataModel", th);
            // This fallback also runs if handleRequestError itself throws, so the listener can
            // receive 60010 after a partial error path.
            AdDataModel.notifyError(this.callback, 60010, (String) AdErrorCodes.messages.get(60010));
        }
    }

    @Override // com.zenvero.qualarel.mob.ad.cache.AdLoadCacheStrategy.LoadListener
    public final void onResult(String str, AdCacheSelector.Source source, long cacheStartTime, long cacheEndTime) {
        try {
            AdDataModel adDataModel = this.model;
            Handler handler = AdDataModel.mainHandler;
            adDataModel.getClass();
            // The window is kept only when the source is CACHE and both times are positive. For
            // example, CACHE with start 1000 and end 0 resets both fields to 0.
            if (source != AdCacheSelector.Source.CACHE || cacheStartTime <= 0 || cacheEndTime <= 0) {
                adDataModel.cacheStartTime = 0L;
                adDataModel.cacheEndTime = 0L;
            } else {
                adDataModel.cacheStartTime = cacheStartTime;
                adDataModel.cacheEndTime = cacheEndTime;
            }
            // The window is stored before handleResponse runs, so the model already holds it while
            // handling this result.
            if (this.model.requireContext(this.callback) != null) {
                this.model.handleResponse(str, this.callback, source, true);
            }
        } catch (Throwable th) {
            ErrorLogger.log("AdDataModel", th);
            AdDataModel.notifyError(this.callback, 60010, (String) AdErrorCodes.messages.get(60010));
        }
    }

    @Override // com.zenvero.qualarel.mob.ad.cache.AdLoadCacheStrategy.LoadListener
    public final void onSuccess(String str) {
        Context context = null;
        try {
            Reference reference = this.model.contextRef;
            if (reference != null) {
                context = (Context) reference.get();
            }
            // Nothing is saved without a live context, a non-empty body and a non-empty cacheKey.
            if (context != null && !TextUtils.isEmpty(str) && !TextUtils.isEmpty(this.model.cacheKey)) {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext == null) {
                    return;
                }
                // Each store has its own try, so a failure in saveAdCache does not stop
                // CachedAd.save from running.
                try {
                    AdDataModel adDataModel = this.model;
                    AdCachePersistHelper.saveAdCache(applicationContext, adDataModel.cacheKey, str, adDataModel.requestId);
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataModel", th);
                }
                try {
                    CachedAd.save(applicationContext, this.model.cacheKey, str);
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataModel", th);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("AdDataModel", th);
        }
    }
}
