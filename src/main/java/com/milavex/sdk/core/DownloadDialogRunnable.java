/*
 * Runnable that asks the splash host's download handler to show its dialog, doing nothing when no
 * handler is set.
 */
package com.milavex.sdk.core;

class DownloadDialogRunnable implements Runnable {
    final SplashAdHost host;

    public DownloadDialogRunnable(SplashAdHost splashAdHost) {
        this.host = splashAdHost;
    }

    @Override
    public void run() {
        if (this.host.downloadHandler != null) {
            this.host.downloadHandler.showDownloadDialog();
        }
    }
}
