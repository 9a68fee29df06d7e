/*
 * Scheduler callback that tells its InterstitialAdCoordinator all loads timed out, unless the
 * callback was cancelled; the exception argument is not read.
 */
package com.milavex.sdk.core;

class ResultCallback2 extends TaskScheduler.Callback {

    final InterstitialAdCoordinator owner;

    public ResultCallback2(InterstitialAdCoordinator owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Exception ex) {
        if (!isCancelled()) {
            InterstitialAdCoordinator.onAllTimeout(this.owner);
        }
    }
}
