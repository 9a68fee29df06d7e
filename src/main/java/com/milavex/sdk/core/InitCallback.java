/*
 * Handles the result of initializing other ad SDKs for an AdConfig load. On success it marks the
 * SDK as initialized. For a hidden hot splash it then finishes any pending load from the stored
 * bid response; otherwise it restarts the load through the ad loader while the load future is
 * still live. On failure it marks init finished and, if the future is live, finishes a pending
 * load the same way.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.common.RuntimeAdBridge;

class InitCallback implements RuntimeAdBridge.InitCallback {
    public InitCallback(AdConfig shellhelper, boolean z) {
        this.owner = shellhelper;
        this.hiddenHotSplash = z;
    }

    @Override
    public void onSuccess(String json) {
        MilaVexSdk.getInstance().setInit2(true);
        AdLog.info("other sdk init success");
        if(this.hiddenHotSplash) {
            AdLog.info("hidden hot splash request, skip other sdk after init");
            // Init is marked finished and waiting ends before the pending check, so a load that
            // arrives later does not wait again.
            AdConfig.setInitFinished(this.owner, true);
            AdConfig.finishWaiting(this.owner);

            if(AdConfig.isLoadPending(this.owner)) {
                // A stored result is delivered, and the bid response becomes the current response
                // only if none is set. Without a result the load fails with the last error, or
                // ERROR_AD_REQUEST when none was recorded.
                if (AdConfig.getBidResponse(this.owner).getResult() != null) {
                    if(AdConfig.getCurrentResponse(this.owner) == null) {
                        AdConfig.setCurrentResponse(this.owner, AdConfig.getBidResponse(this.owner));
                    }
                    AdConfig.deliverResponse(this.owner);
                } else {
                    AdConfig.notifyLoadFailed(this.owner, AdConfig.getLastError(this.owner) != null ? AdConfig.getLastError(this.owner) : AdError.ERROR_AD_REQUEST);
                }
            }
            return;
        }

        // A cancelled or missing load future means nobody is waiting, so the load is not
        // restarted.
        if (AdConfig.getLoadFuture(this.owner) != null && !AdConfig.getLoadFuture(this.owner).isCancelled()) {
            AdConfig.getAdLoader(this.owner).load(AdConfig.getRequest(this.owner), AdConfig.getLoadOptions(this.owner), this.owner);
        }
    }

    @Override
    public void onFail(int provider, int errorCode, String errorMsg) {
        AdLog.info("other sdk init fail");
        AdLog.logTagged("-adgainsdk", "other init fail, providerId=" + provider + " code=" + errorCode + " msg=" + errorMsg);
        AdConfig.setInitFinished(this.owner, true);
        if (AdConfig.getLoadFuture(this.owner) != null && !AdConfig.getLoadFuture(this.owner).isCancelled()) {
            AdConfig.finishWaiting(this.owner);
            if(AdConfig.isLoadPending(this.owner)) {
                if (AdConfig.getBidResponse(this.owner).getResult() != null) {
                    if(AdConfig.getCurrentResponse(this.owner) == null) {
                        AdConfig.setCurrentResponse(this.owner, AdConfig.getBidResponse(this.owner));
                    }
                    AdConfig.deliverResponse(this.owner);
                } else {
                    AdConfig.notifyLoadFailed(this.owner, AdConfig.getLastError(this.owner) != null ? AdConfig.getLastError(this.owner) : AdError.ERROR_AD_REQUEST);
                }
            }
        }
    }

    final AdConfig owner;
    final boolean hiddenHotSplash;
}
