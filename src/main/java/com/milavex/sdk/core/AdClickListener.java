/*
 * Reports a "click" tracking event for the held ad unit through TrackingHelper each time the
 * click-up callback fires.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;

class AdClickListener implements ClickListener {
    final MilavexAdUnit adUnit;

    public AdClickListener(MilavexAdUnit adUnit) {
        this.adUnit = adUnit;
    }

    @Override // com.milavex.sdk.core.ClickListener
    public void onClickUp() {
        TrackingHelper.trackEvent(this.adUnit, "click");
    }
}
