/*
 * Cancels the hand animation started by HandAnimStarter and drops the hardware layer; nothing
 * happens unless both animator and hand view exist.
 */
package com.valnolix.ads.core.ui.widget;

public final class HandAnimStopper implements Runnable {
    public final NativeShakeView shakeView;

    public HandAnimStopper(NativeShakeView shakeView) {
        this.shakeView = shakeView;
    }

    @Override
    public final void run() {
        if (this.shakeView.mHandAnim != null && this.shakeView.mHandView != null) {
            this.shakeView.mHandAnim.cancel();
            this.shakeView.mHandView.setLayerType(0, null);
        }
    }
}
