/*
 * Runnable that, when run, marks its owner inactive through AdCallbackTarget.setActive.
 */
package com.milavex.sdk.core;

class ResetTask implements Runnable {
    final AdCallbackTarget owner;

    public ResetTask(AdCallbackTarget owner) {
        this.owner = owner;
    }

    public void run() {
        AdCallbackTarget.setActive(this.owner, false);
    }
}
