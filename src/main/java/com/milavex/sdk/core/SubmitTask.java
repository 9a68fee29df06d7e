/*
 * When run, it submits a TimedRequestTask for the item and timeout to the shared executor. The
 * returned future is stored on the scheduled holder so it can be reached later.
 */
package com.milavex.sdk.core;

class SubmitTask implements Runnable {
    final TaskScheduler.ScheduledTask holder;
    final TaskHelper source;
    final RequestItem item;
    final long timeoutMillis;

    public SubmitTask(TaskHelper source, TaskScheduler.ScheduledTask holder, RequestItem item, long timeoutMillis) {
        this.source = source;
        this.holder = holder;
        this.item = item;
        this.timeoutMillis = timeoutMillis;
    }

    public void run() {
        try {
            // An exception from submit, such as a rejection, is swallowed and leaves mFuture
            // unchanged.
            this.holder.mFuture = TaskExecutors.executor.submit(new TimedRequestTask(this.source, this.item, this.timeoutMillis));
        } catch (Exception ignored) {
        }

    }
}
