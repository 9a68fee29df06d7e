/*
 * Shows the next ad view inside the owner's container. It either reuses one of at most two cached
 * views or builds a new InterstitialAdView, wires its listeners and reports a show event. It then
 * slides from the task's view to the chosen ad view.
 */
package com.milavex.sdk.core;

import android.util.Log;
import android.widget.FrameLayout;

import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.HashMap;

// Task to display ad
class AdShowTask implements Runnable {
    final AdShowController owner;
    final AdView view;

    @Override
    public void run() {
        try {
            AdView adView;
            // A new view is built when the index mod 2 is not below the list size. Example: index
            // 3 with one cached view gives 1, which is not below 1, so a view is created and
            // added; index 2 gives 0 and reuses view 0.
            if (AdShowController.getAdIndex(owner) % 2 >= AdShowController.getAds(owner).size()) {
                final MilavexAdUnit unit = AdUnitFactory.parse((String) AdShowController.getUuidList(owner).get(1));
                adView = new InterstitialAdView(AdShowController.getContext(owner), unit, AdShowController.isCurrentUnit(owner, unit));
                adView.adListener = new AdShowListener(this);
                adView.clickListener = new AdClickListener(this, unit);
                AdShowController.getAds(owner).add(adView);
                AdShowController.applySoundStateTo(owner, adView);
                // The "show" event is reported only when the owner has a session manager, with
                // parameters built from the new unit.
                if (owner.getSessionManager() != null) {
                    AdEventListener sessionManager = owner.getSessionManager();
                    HashMap params = AdShowController.buildReportParams(owner, unit);
                    ((SessionEventReporter) sessionManager).report(unit, "show", params);
                }
            } else {
                adView = (AdView) AdShowController.getAds(owner).get(AdShowController.getAdIndex(owner) % 2);
            }

            // A reused interstitial view is told that its parent closed if the owner is already
            // closed.
            if (AdShowController.isClosed(owner) && adView instanceof InterstitialAdView) {
                ((InterstitialAdView) adView).onParentClosed();
            }

            view.onAttached();
            // The task's view gets onAttached before the slide starts; -1 gives both layout sizes
            // MATCH_PARENT.
            SlideTransition.slideViews(AdShowController.getContainer(owner), view, adView,
                    new FrameLayout.LayoutParams(-1, -1),
                    new SlideCallback(this, adView));
        } catch (Exception e) {
            // Any failure while building or sliding is logged here and not rethrown.
            Log.e("AdShowTask", "Failed to show ad", e);
        }
    }

    public AdShowTask(AdShowController owner, AdView view) {
        this.owner = owner;
        this.view = view;
    }
}
