/*
 * Thread wrapper that runs the given Runnable on its own thread.
 */
package com.milavex.sdk.core;

class TaskThread extends Thread {
    public TaskThread(ThreadPool threadPool, Runnable runnable) {
        super(runnable);
    }

    @Override
    public void run() {
        super.run();
    }
}
