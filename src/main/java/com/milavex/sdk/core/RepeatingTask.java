/*
 * Runs onTick on the given Handler's thread and then reposts itself after intervalMillis, until
 * stop is called.
 */
package com.milavex.sdk.core;

import android.os.Handler;

public abstract class RepeatingTask implements Runnable {
    private final Handler handler;
    protected volatile long intervalMillis;
    private volatile boolean running;

    public abstract void onTick();

    public RepeatingTask(Handler handler) {
        Preconditions.Checks.notNull(handler);
        this.handler = handler;
    }

    public void startWithInterval(long intervalMillis) {
        Preconditions.Checks.argument(intervalMillis > 0, "intervalMillis must be greater than 0. Saw: " + intervalMillis);
        this.intervalMillis = intervalMillis;
        // Calling this while already running only updates the interval, which the next repost
        // uses; no second copy is posted.
        if (!this.running) {
            this.running = true;
            this.handler.post(this);
        }
    }

    public void stop() {
        // Clearing the flag as well as removing callbacks makes a run that is already dequeued
        // return without ticking.
        this.running = false;
        this.handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (this.running) {
            onTick();
            // The repost happens after onTick, so the period is the interval plus the tick's own
            // running time.
            this.handler.postDelayed(this, this.intervalMillis);
        }
    }
}
