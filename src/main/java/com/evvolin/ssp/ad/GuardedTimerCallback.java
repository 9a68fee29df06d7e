/*
 * Wraps a timer callback so a finish is passed on only while the owner's timer token is still this
 * wrapper's token, clearing the owner's timeout first. Cancels are always passed on.
 */
package com.evvolin.ssp.ad;

public class GuardedTimerCallback implements TimerCallback {
    public final AdRequest2 owner;
    public final TimerCallback inner;
    public final TimerToken token;

    public GuardedTimerCallback(AdRequest2 owner, TimerCallback inner, TimerToken token) {
        this.owner = owner;
        this.inner = inner;
        this.token = token;
    }

    @Override
    public void onFinish(long j) {
        // Only forward when this callback still belongs to the owner's current timer
        if (this.owner.timerToken == this.token) {
            // A finish from a timer whose token has been replaced is dropped without touching the
            // owner.
            this.owner.clearTimeout();
            if (this.inner != null) {
                this.inner.onFinish(j);
            }
        }
    }

    @Override
    public void onCancel() {
        if (this.inner != null) {
            this.inner.onCancel();
        }
    }
}
