/*
 * Runnable posted after a failed track that tells the forwarder's manager the track has finished.
 */
package com.milavex.sdk.share.common.track;

class ErrorNotifier implements Runnable {

    final CallbackForwarder wrapper;

    public ErrorNotifier(CallbackForwarder forwarder) {
        this.wrapper = forwarder;
    }

    @Override
    public void run() {

        TrackManager.onTrackFinished(this.wrapper.manager);
    }
}
