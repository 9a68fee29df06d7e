/*
 * Runnable that hands a stored position to its owner's listener when run.
 */
package com.milavex.sdk.core;

class DispatchRunnable2 implements Runnable {

    final AdHostRef owner;
    final int position;

    public DispatchRunnable2(AdHostRef owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public void run() {
        // The listener is read when the runnable runs, not when it is created, so a listener
        // cleared in between is skipped.
        if (owner.listener == null){
            return;
        }
        owner.listener.onPosition(position);
    }
}
