/*
 * Delayed fallback that starts the owner's red packet rain view only if the view exists and is not
 * already running. The start is logged under the given tag, and the task does nothing otherwise.
 */
package com.milavex.sdk.core;

class FallbackRainStarter implements Runnable {
    final AdBaseView owner;
    final String tag;

    public FallbackRainStarter(AdBaseView adBaseView, String tag) {
        this.owner = adBaseView;
        this.tag = tag;
    }

    @Override // java.lang.Runnable
    public void run() {
        RedPacketRainView rainView = this.owner.rainView;
        if (rainView != null && !rainView.isRunning()) {
            AdLog.v(this.tag, "Fallback: starting red packet rain after delay");
            this.owner.rainView.start();
        }
    }
}
