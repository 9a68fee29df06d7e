/*
 * Carries a message and hands it to its host's onMessage when run, on whichever thread runs it.
 */
package com.milavex.sdk.core;

class DelayedCallRunnable implements Runnable {

    final DelayHost owner;
    final String message;

    public DelayedCallRunnable(DelayHost host, String msg) {
        owner = host;
        message = msg;
    }

    @Override
    public void run() {
        this.owner.onMessage(message);
    }
}
