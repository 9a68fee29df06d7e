/*
 * Handles a failed tracking send by deciding what happens to the tracker's stored record, then
 * passes the error on to an optional TrackListener. Only queued tracks touch storage. A first send
 * is inserted, while a retry raises the retry count and then either deletes the record once the
 * count reaches 20 or updates it.
 */
package com.milavex.sdk.share.common.track;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.OnRequestErrorListener;

class TrackErrorListener implements OnRequestErrorListener {
    /**
     * When true, a failure is counted as a retry and updates or deletes the stored record instead
     * of inserting a new one.
     */
    final boolean isRetrySend;
    final String url;
    final AdTracker tracker;
    final TrackManager.TrackListener listener;
    /**
     * When false, a failure leaves storage untouched.
     */
    final boolean inQueue;

    public TrackErrorListener(boolean isRetrySend,String url,  AdTracker trackSendTask, TrackManager.TrackListener listener, boolean inQueue) {
        this.isRetrySend = isRetrySend;
        this.url = url;
        this.tracker = trackSendTask;
        this.listener = listener;
        this.inQueue = inQueue;
    }

    @Override
    public void onErrorResponse(BidError error) {
        // This line reads error.response, so error must not be null.
        AdLog.debug("TrackManager  onErrorResponse   inQueue = "+this.inQueue+"  retryNum = "+this.tracker.getRetryNum()+"  isRetrySend =  "+this.isRetrySend+"  error = "+error.response);
        // push in queue
        if (inQueue) {
            if (!isRetrySend) {
                AdLog.debug("TrackManager  onErrorResponse   insertToDB ");

                this.tracker.insertToDB(null);
            } else {


                // The count rises before the check, so a record at 19 reaches 20 and is deleted on
                // this failure.
                this.tracker.increaseRetryCountInc();

                if (this.tracker.getRetryCount() >= 20) {
                    // delete from db once the retry count reaches 20
                    AdLog.debug("TrackManager  onErrorResponse   deleteDB , maxRetryNum = "+20);

                    this.tracker.deleteDB();

                } else {
                    // update to db
                    AdLog.debug("TrackManager  onErrorResponse   updateToDB , maxRetryNum =  "+20);

                    this.tracker.updateToDB();

                }
            }
        }


        // The listener is called after the storage step, whatever the value of inQueue.
        if (this.listener != null) {
            this.listener.onErrorResponse(this.tracker, error);
        }

        AdLog.error("\n\n  TrackManager  onErrorResponse  error = "+error.getMessage()+"  \n\n");

    }
}
