/*
 * Answers InteractionBinder callbacks for a PathDrawView: view lookups and the CTA text come from
 * that view, inflation goes through View.inflate, and the countdown-show callback does nothing.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

class InterstitialViewAdapter implements InteractionBinder.Callback {
    final PathDrawView view;

    @Override
    public void onCountDownViewShow() {
    }

    @Override
    public void onOpenClick() {
        // The open click is forwarded only when the view has a unit with a config, passing the
        // literal "5" to handleUrlAction.
        if (view.adUnit != null && view.adUnit.getAdConfig() != null) {
            view.adUnit.getAdConfig().handleUrlAction(view, view.adUnit, "5");
        }
    }

    public InterstitialViewAdapter(PathDrawView ownerView) {
        this.view = ownerView;
    }

    @Override
    public View findViewById(int viewId) {
        return view.findViewById(viewId);
    }

    @Override
    public View getAdCtaText() {
        return view.ctaText;
    }

    @Override
    public View inflate(Context context, int layoutId, ViewGroup parent) {
        return View.inflate(context, layoutId, parent);
    }
}
