/*
 * Runnable that, when run, passes its stored owner and PendingTask to CountdownView2.runTask.
 */
package com.milavex.sdk.core;

class DispatchRunnable implements Runnable {
    final CountdownView2 owner;
    final PendingTask task;

    public DispatchRunnable(CountdownView2 owner, PendingTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        CountdownView2.runTask(owner, task);
    }
}
