/*
 * Cleanup callback for an interstitial: it releases the owner's presenter and destroys its ad
 * unit, skipping whichever is null.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class InterstitialCloseCallback extends ThreadUtils.Callback {
        final InterstitialBase owner;

        public InterstitialCloseCallback(InterstitialBase interstitialBase) {
            this.owner = interstitialBase;
        }

        @Override // com.milavex.sdk.core.ThreadUtils.Callback
        public void callback(Exception exc) {
            InterstitialBase interstitialBase = this.owner;
            // Any Throwable from release or destroy is logged, not rethrown. If release throws,
            // destroy is never reached.
            try {
                InterstitialPresenter presenter = interstitialBase.presenter;
                if (presenter != null) {
                    presenter.release();
                }
                MilavexAdUnit adUnit = interstitialBase.adUnit;
                if (adUnit != null) {
                    adUnit.destroy();
                }
            } catch (Throwable th) {
                AdLog.e("InterstitialBase close error ", th);
            }
        }
    }
