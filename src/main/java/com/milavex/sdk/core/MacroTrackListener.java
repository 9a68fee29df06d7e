/*
 * Wraps another tracking listener and forwards success and error callbacks to the delegate when it
 * is non-null. On an error for a known ad unit, it also reports a macro replacement failure to
 * CrashReporter. The macro URL is written into the request extras under "macUrl" first, so the
 * report carries it.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.share.common.track.AdTracker;
import com.milavex.sdk.share.common.track.TrackManager;

import java.util.HashMap;

class MacroTrackListener implements TrackManager.TrackListener {
    final TrackManager.TrackListener delegate;
    final MilavexAdUnit adUnit;
    final String macroUrl;

    public MacroTrackListener(TrackManager.TrackListener delegate, MilavexAdUnit adUnit, String macroUrl) {
        this.delegate = delegate;
        this.adUnit = adUnit;
        this.macroUrl = macroUrl;
    }

    @Override
    public void onSuccess(AdTracker tracker, NetworkResponse response) {
        if (this.delegate != null) {
            this.delegate.onSuccess(tracker, response);
        }

    }

    @Override
    public void onErrorResponse(AdTracker tracker, BidError error) {
        try {
            if (this.delegate != null) {
                this.delegate.onErrorResponse(tracker, error);
            }

            if (this.adUnit != null && error != null) {
                // ERROR_MACRO is a static instance, so the message set here stays on that shared
                // object for anyone who reads it later.
                AdError macroError = AdError.ERROR_MACRO;
                macroError.setMessage(error.getMessage());
                // Extras are created on demand so that the put below always has a map to write
                // into.
                if (this.adUnit.getAdRequest().getExtras() == null) {
                    this.adUnit.getAdRequest().setExtras(new HashMap());
                }

                this.adUnit.getAdRequest().getExtras().put("macUrl", this.macroUrl);
                CrashReporter.report("Macro_Replacement", macroError, this.adUnit.getAdRequest(), this.adUnit, null);
            }
        } catch (Exception e) {
        }

    }
}
