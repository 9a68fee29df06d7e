/*
 * Timer callback that calls BannerAdCoordinator.onFirstTimeout for its coordinator unless the task
 * was cancelled first; the exception argument is ignored.
 */
package com.milavex.sdk.core;

/**
 * 计时任务回调：未被取消时通知协调器。
 */
class OwnerCallback extends ThreadUtils.TaskCallback {

    final BannerAdCoordinator owner;

    @Override
    public void callback(Exception exception) {
        if (!isCancelled()) {
            BannerAdCoordinator.onFirstTimeout(owner);
        }
    }

    public OwnerCallback(BannerAdCoordinator coordinator) {
        owner = coordinator;
    }
}
