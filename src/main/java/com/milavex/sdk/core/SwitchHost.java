/*
 * Listens for a view being attached to or detached from its window. Attaching posts a
 * SwitchRunnable on the host's handler when one exists, and detaching calls the host's onDetached
 * directly.
 */
package com.milavex.sdk.core;

import android.view.View;

class SwitchHost implements View.OnAttachStateChangeListener {
    final AdCallbackTarget host;

    final HostListener callback;

    public SwitchHost(AdCallbackTarget host, HostListener callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Without a handler, attaching does nothing; detaching still calls onDetached.
        if (AdCallbackTarget.getHandler(host) == null) {
            return;
        }

        AdCallbackTarget.getHandler(host).post(new SwitchRunnable(this));
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        host.onDetached();
    }
}
