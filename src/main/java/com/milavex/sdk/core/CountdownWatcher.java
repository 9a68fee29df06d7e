/*
 * Adapts a CountDownTimer to an owning CountDownTimer2. Each tick stores the remaining time on the
 * owner and forwards it to the owner's callback, and finish is forwarded the same way.
 */
package com.milavex.sdk.core;

import android.os.CountDownTimer;

class CountdownWatcher extends CountDownTimer {
    final CountDownTimer2 owner;

    public CountdownWatcher(CountDownTimer2 owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onFinish() {

        // Once the owner is stopped, finish and tick events are dropped, so the callback hears
        // nothing after a stop.
        if ( CountDownTimer2.isStopped(this.owner)) {
            return;
        }
        if (CountDownTimer2.getCallback(this.owner) != null) {
            CountDownTimer2.getCallback(this.owner).onFinish();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (CountDownTimer2.isStopped(this.owner)) {
            return;
        }
        // The remaining time is stored before the callback is invoked, and the callback is handed
        // that stored value.
        CountDownTimer2.setRemaining(this.owner, millisUntilFinished);
        if (CountDownTimer2.getCallback(this.owner) != null) {
            CountDownTimer2.getCallback(this.owner).onTick(CountDownTimer2.getRemaining(this.owner));
        }
    }
}
