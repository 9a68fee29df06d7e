/*
 * Runnable posted after a successful track that tells the forwarder's manager the track has
 * finished.
 */
package com.milavex.sdk.share.common.track;

class SuccessNotifier implements Runnable {

    final CallbackForwarder wrapper;

    public SuccessNotifier(CallbackForwarder forwarder) {
        this.wrapper = forwarder;
    }

    @Override
    public void run() {

        TrackManager.onTrackFinished(this.wrapper.manager);
    }
}
