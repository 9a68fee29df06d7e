/*
 * Starts one ad load. It checks, in order, for a request queue, a non-empty ad url, a parsable url
 * and an available network, and reports the first one missing to the listener. If all are present
 * it enqueues an AdsRequest that carries the listener.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.manager.AdSdkConfig;

import java.net.URL;

public abstract class AdRequestFactory {

  /**
   * On each failure, onError gets an error code, a message and the original request, and nothing
   * is enqueued.
   */
  public static void loadAd(AdReportData adRequest, AdLoadListener listener) {
    RequestQueue requestQueue = RequestQueueManager.getDefaultQueue();
    if (requestQueue == null) {
      listener.onError(AdError.ERROR_AD_NETWORK.getErrorCode(), "request queue exception", null, adRequest);
      return;
    }

    try {
      String url = AdSdkConfig.getInstance().getAdUrl();
      if (TextUtils.isEmpty(url)) {
        listener.onError(AdError.ERROR_AD_BAD_REQUEST.getErrorCode(),
            AdError.ERROR_AD_BAD_REQUEST.getMessage(), null, adRequest);
        return;
      }
      // Throws for a malformed url, which is reported below.
      new URL(url).getHost();
      if (!NetworkUtils.isNetworkAvailable()) {
        listener.onError(AdError.ERROR_AD_NETWORK.getErrorCode(), "no network exception", null, adRequest);
        return;
      }

      AdsRequest request = new AdsRequest(
          url,
          adRequest,
          listener
      );
      RequestQueueManager.getDefaultQueue().add(request);
    } catch (Throwable e) {
      AdLog.logError("RequestFactory loadAd error: ", e);
      listener.onError(AdError.ERROR_AD_NETWORK.getErrorCode(), e.getMessage(), null, adRequest);
    }
  }
}
