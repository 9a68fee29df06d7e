/*
 * Routes clicks on the splash view through ClickEventDispatcher with the host's click info and ad
 * unit, and hands release handling to ClickUpHandler. Any exception is logged, not rethrown.
 */
package com.milavex.sdk.core;

import android.view.View;

class SplashClickListener2 implements View.OnClickListener {

    public SplashClickListener2(SplashBaseView sloth) {
        this.host = sloth;
    }

    @Override
    public void onClick(View v) {
        try {
            ClickEventDispatcher.dispatchClick( this.host.clickInfo,  this.host,  this.host.adUnit, new ClickUpHandler(this));
        } catch (Throwable e) {
            AdLog.logThrowable("SplashBaseView", "adOpenEntryLayout click macro", e);
        }
    }

    final SplashBaseView host;
}
