/*
 * Fires RewardAdCoordinator.onFirstTimeout when this delayed callback runs, unless the task was
 * cancelled before it ran.
 */
package com.milavex.sdk.core;

class DeferredCallback extends ThreadUtils.Callback {
    final RewardAdCoordinator owner;

    public DeferredCallback(RewardAdCoordinator owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Exception e) {
        if (!isCancelled()) {
            RewardAdCoordinator.onFirstTimeout(owner);
        }
    }
}
