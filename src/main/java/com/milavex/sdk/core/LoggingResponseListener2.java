/*
 * Download listener that only logs the task URL on success and on error, and ignores progress.
 */
package com.milavex.sdk.core;

class LoggingResponseListener2 implements DownloadListener {

    public LoggingResponseListener2() {
    }

    @Override
    public void onProgress(DownloadTask task, long progress, long length) {

    }

    @Override
    public void onSuccess(DownloadTask task) {
        AdLog.info(String.format("onPostExecute onSuccess: %s", task.url));
    }

    @Override
    public void onErrorResponse(DownloadTask task) {
        AdLog.info(String.format("onPostExecute onErrorResponse: %s", task.url));
    }
}
