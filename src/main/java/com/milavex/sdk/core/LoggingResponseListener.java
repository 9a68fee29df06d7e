/*
 * Download listener that only logs, at error level, the URL of each task that succeeds or fails.
 * It ignores progress and does not keep the factory argument.
 */
package com.milavex.sdk.core;

class LoggingResponseListener implements DownloadListener {
    public LoggingResponseListener(AdUnitFactory factory) {
    }

    @Override
    public void onSuccess(DownloadTask task) {
        AdLog.error(String.format("onPostExecute onSuccess: %s", task.url));
    }

    @Override
    public void onError(DownloadTask task) {
        AdLog.error(String.format("onPostExecute onErrorResponse: %s", task.url));
    }

    @Override
    public void onProgress(DownloadTask task, long currentSize, long totalSize) {
    }
}
