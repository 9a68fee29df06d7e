/*
 * Relays the end of a download to an AdLoadListener. Success reports the ad unit with a null
 * message, failure reports it with a message built from the task's failure, and progress is
 * ignored. When no listener is set, results are dropped.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class AdLoadCallbackAdapter implements DownloadListener {
    final AdLoadListener listener;
    final MilavexAdUnit unit;

    public AdLoadCallbackAdapter(AdUnitFactory adUnitFactory, AdLoadListener adLoadListener, MilavexAdUnit milavexAdUnit) {
        this.listener = adLoadListener;
        this.unit = milavexAdUnit;
    }

    @Override
    public void onProgress(DownloadTask downloadTask, long current, long total) {
    }

    @Override
    public void onSuccess(DownloadTask downloadTask) {
        AdLoadListener adLoadListener = this.listener;
        if (adLoadListener != null) {
            adLoadListener.onResult(this.unit, null);
        }
    }

    @Override
    public void onFailure(DownloadTask downloadTask) {
        // The message is the failure's message, with " status code " and the HTTP status appended
        // only when the failure carries a response.
        StringBuilder sb = new StringBuilder();
        sb.append(downloadTask.failure.getMessage());
        if (downloadTask.failure.response != null) {
            sb.append(" status code ");
            sb.append(downloadTask.failure.response.statusCode);
        }
        String message = sb.toString();
        AdLoadListener adLoadListener = this.listener;
        if (adLoadListener != null) {
            adLoadListener.onResult(this.unit, message);
        }
    }
}
