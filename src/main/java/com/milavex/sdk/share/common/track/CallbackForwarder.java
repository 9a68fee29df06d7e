/*
 * Wraps a TrackListener. After the wrapped listener hears of a tracker's success or failure, a
 * notifier is posted to the manager's handler to report the track as finished. Both outcomes end
 * in the same finishing call. A null delegate is skipped, but the finishing call is still posted.
 */
package com.milavex.sdk.share.common.track;

import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.NetworkResponse;

class CallbackForwarder implements TrackManager.TrackListener {

    final TrackManager.TrackListener delegate;

    final TrackManager manager;

    public CallbackForwarder(TrackManager manager, TrackManager.TrackListener delegate) {

        this.manager = manager;
        this.delegate = delegate;
    }

    @Override
    public void onErrorResponse(AdTracker tracker, BidError error) {

        if (this.delegate != null) {
            this.delegate.onErrorResponse(tracker, error);
        }
        // Posting means onTrackFinished runs later on the handler's thread, after the delegate has
        // returned.
        TrackManager.getHandler(this.manager).post(new ErrorNotifier(this));
    }

    @Override
    public void onSuccess(AdTracker tracker, NetworkResponse response) {

        if (this.delegate != null) {
            this.delegate.onSuccess(tracker, response);
        }
        TrackManager.getHandler(this.manager).post(new SuccessNotifier(this));
    }
}
