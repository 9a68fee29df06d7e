/*
 * Adapts a SplashAdView2 to SplashViewBinder.Host. Clicks call handleClick with an empty string,
 * view lookups go to the host, inflation uses View.inflate, and the count-down callback does
 * nothing.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class ViewHolderAdapter implements SplashViewBinder.Host {
    final SplashAdView2 host;

    public ViewHolderAdapter(SplashAdView2 host) {
        this.host = host;
    }

    @Override
    public void onOpenClick() {
        host.handleClick("");
    }

    @Override
    public void onCountDownViewShow() {}

    @Override
    public View getAdCtaText() {
        return host.adCtaText;
    }

    @Override
    public View findViewById(int id) {
        return host.findViewById(id);
    }

    @Override
    public View inflate(Context context, int layoutId, ViewGroup parent) {
        return View.inflate(context, layoutId, parent);
    }
}
