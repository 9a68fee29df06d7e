/*
 * Forwards each view click to the splash host. The host's click target is read when the click
 * happens, not when the listener is built.
 */
package com.milavex.sdk.core;

import android.view.View;

class ClickListener implements View.OnClickListener {
    final SplashAdHost owner;

    public ClickListener(SplashAdHost splashAdHost) {
        this.owner = splashAdHost;
    }

    @Override
    public void onClick(View view) {
        owner.handleClick(owner.clickTarget);
    }
}
