/*
 * Handles a click-up on the splash ad. It asks whether the click should be dropped, lets the
 * deeplink handler act on it, opens the deeplink with no activity if it was not handled, and then
 * sets the click type and sends a click event with common parameters to the manager's event
 * listener.
 */
package com.milavex.sdk.core;

import android.app.Activity;

import java.util.HashMap;

class SplashClickListener implements ClickEventDispatcher.ClickListener {

    final SplashAdHolder owner;

    public SplashClickListener(SplashAdHolder holder) {
        this.owner = holder;
    }

    @Override
    public void onClickUp() {
        try {
            boolean drop = DeeplinkHandler.shouldDropClick(owner.adManager.adUnit, "SplashAdManager FO");
            boolean handled = DeeplinkHandler.handleDeeplink(owner.adManager.adUnit, drop);
            if (!handled) {
                DeeplinkHandler.openDeeplink((Activity) null, owner.adManager.adUnit);
            }
            // The click type is set before onEvent receives the ad unit; any exception, including
            // a failed cast of the listener, is swallowed and skips the remaining steps.
            owner.adManager.adUnit.uClickType = "14";
            ((AdEventHandler) owner.adManager.getEventListener()).onEvent(owner.adManager.adUnit, "click", owner.adManager.addCommonParams(new HashMap()));
        } catch (Exception e) {
            // Do nothing
        }
    }
}
