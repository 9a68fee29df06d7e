/*
 * Passes a width and height to the host's ad listener when run.
 */
package com.milavex.sdk.core;

class SizeChangeRunnable implements Runnable {

    final AdHostRef owner;
    final int width;
    final int height;

    public SizeChangeRunnable(AdHostRef ref, int width, int height) {
        owner = ref;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        //广告监听句柄
        AdListener adListener = owner.listener;
        // The listener is read at run time, so one removed after posting is skipped, not notified.
        if (adListener == null) {
            return;
        }
        adListener.onSizeChanged(this.width, this.height);
    }
}
