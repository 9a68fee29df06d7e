/*
 * Countdown listener for a splash ad host. Each tick shows the remaining whole seconds and
 * refreshes the skip button; finishing zeroes the skip button and reports a close action with
 * isSkip false for the host's ad unit. Each host field is checked for null before use.
 */
package com.milavex.sdk.core;

import android.widget.TextView;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.view.SplashSkipButtonView;

import java.util.HashMap;

class SplashCountDownListener implements CountDownListener {
    final SplashAdHost host;

    public SplashCountDownListener(SplashAdHost host) {
        this.host = host;
    }

    @Override
    public void onTick(long millisLeft) {
        // Rounds up so the text never shows 0 while ticking. Example: 2500 ms left gives 3, and
        // 999 ms gives 1.
        int seconds = (int) ((millisLeft / 1000) + 1);
        TextView textView = this.host.countText;
        if (textView != null) {
            textView.setText(AdRenderer.formatSeconds(seconds));
        }
        SplashSkipButtonView splashSkipButtonView = this.host.skipView;
        if (splashSkipButtonView != null) {
            // The skip button runs 500 ms behind the countdown, clamped at zero.
            splashSkipButtonView.update(Math.max(0L, millisLeft - 500), SplashAdHost.getSkipLabel(this.host));
        }
    }

    @Override
    public void onFinish() {
        AdLog.info("SplashBaseView", "----------onFinish----------");
        HashMap hashMap = new HashMap();
        hashMap.put("isSkip", false);
        SplashSkipButtonView splashSkipButtonView = this.host.skipView;
        if (splashSkipButtonView != null) {
            splashSkipButtonView.update(0L, SplashAdHost.getSkipLabel(this.host));
        }
        MilavexAdUnit milavexAdUnit = this.host.adUnit;
        if (milavexAdUnit != null) {
            ActionReporter.report(milavexAdUnit.getUuid(), hashMap, "action.splash.close", 0);
        }
    }
}
