/*
 * Runnable that calls onDismiss on the host's lifecycle listener and does nothing if none is set.
 * The listener is read when run, not when constructed.
 */
package com.milavex.sdk.core;

class SplashDismissTask implements Runnable {
    final AdHostRef host;

    public SplashDismissTask(AdHostRef adHostRef) {
        this.host = adHostRef;
    }

    @Override
    public void run() {
        AdLifecycleListener adLifecycleListener = this.host.listener;
        if (adLifecycleListener == null) {
            return;
        }
        adLifecycleListener.onDismiss();
    }
}
