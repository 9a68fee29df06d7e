/*
 * Handles the outcome of a PointLogger send. On success it posts a RefreshTask on the AdEventBus,
 * but only when refresh was requested. On error it clears the sending flag, resets the pending
 * points with null and logs the error message.
 */
package com.milavex.sdk.core;

class RequestCallback implements ResponseListener {
  final PointLogger owner;
  final boolean refresh;

  public RequestCallback(PointLogger owner, boolean refresh) {
    this.owner = owner;
    this.refresh = refresh;
  }

  @Override
  public void onSuccess() {
    if (refresh) {
      SdkExecutors.AdEventBus.instance().post(new com.milavex.sdk.core.RefreshTask(this));
    }
  }

  @Override
  public void onErrorResponse(BidError error) {
    PointLogger.setSending(this.owner, false);
    PointLogger.resetPendingPoints(this.owner, null);
    AdLog.logError(error.getMessage());
  }
}
