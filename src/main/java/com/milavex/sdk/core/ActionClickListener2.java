/*
 * Turns a click into a call to the ad's handleClick, passing the ad as its own argument. If that
 * throws, the ad activity is closed when the owner listener is set, and the stack trace is
 * printed.
 */
package com.milavex.sdk.core;

import android.view.View;

import com.milavex.sdk.base.activity.AdActivity;

class ActionClickListener2 implements View.OnClickListener {
    final AdShowController host;

    public ActionClickListener2(AdShowController host) {
        this.host = host;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        try {
            AdShowController.getAd(this.host).handleClick(AdShowController.getAd(this.host));
        } catch (Exception e) {
            if (AdShowController.getOwnerListener(this.host) != null) {
                ((AdActivity) AdShowController.getParentListener(this.host)).closeAd();
            }
            e.printStackTrace();
        }
    }
}
