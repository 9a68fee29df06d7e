/*
 * Turns the outcome of a download into one AdLoadListener result for a fixed ad unit: success
 * reports a null message, failure reports a text built from the task's error and, when the error
 * has a response, its status code.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class AdRequest2 implements DownloadListener {
    final AdLoadListener listener;
    final MilavexAdUnit adUnit;

    @Override
    public void onDownloadProgress(DownloadTask task, long bytesRead, long contentLength) {
    }

    public AdRequest2(AdUnitFactory factory, AdLoadListener listener, MilavexAdUnit adUnit) {
        this.listener = listener;
        this.adUnit = adUnit;
    }

    @Override
    public void onDownloadSuccess(DownloadTask task) {
        // With no listener the outcome is dropped silently.
        if (this.listener != null) {
            this.listener.onLoadResult(this.adUnit, null);
        }
    }

    @Override
    public void onDownloadFailed(DownloadTask task) {
        // Example: an error message "Not Found" with a response code of 404 yields "Not Found
        // status code 404"; without a response only the message itself is sent.
        StringBuilder message = new StringBuilder();
        message.append(task.error.getMessage());
        if (task.error.response != null) {
            message.append(" status code ");
            message.append(task.error.response.code);
        }
        String logMessage = message.toString();
        if (this.listener != null) {
            this.listener.onLoadResult(this.adUnit, logMessage);
        }
    }
}
