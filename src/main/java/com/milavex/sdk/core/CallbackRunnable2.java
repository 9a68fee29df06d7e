/*
 * Runs a scheduled callback with a null argument, unless the task was cancelled before it ran.
 */
package com.milavex.sdk.core;

class CallbackRunnable2 implements Runnable {
    public CallbackRunnable2(TaskScheduler.Callback callback) {
        this.task = callback;
    }

    @Override
    public void run() {
        if (!this.task.isCancelled()) {
            this.task.callback(null);
        }
    }

    final TaskScheduler.Callback task;
}
