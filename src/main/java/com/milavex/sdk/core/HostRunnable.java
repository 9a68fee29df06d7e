/*
 * Runnable that executes the host's pending task when one is set and otherwise returns without
 * effect.
 */
package com.milavex.sdk.core;

class HostRunnable implements Runnable {
    final AdHostRef host;

    public HostRunnable(AdHostRef adHostRef) {
        this.host = adHostRef;
    }

    @Override
    public void run() {
        if (this.host.task == null) {
            return;
        }
        this.host.task.execute();
    }
}
