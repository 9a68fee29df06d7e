/*
 * Reacts to the bridge SDK's initialization for a BannerAdCoordinator, acting only while the
 * coordinator's timeout task exists and is not cancelled. Success marks the second SDK initialized
 * and loads the other source with the coordinator's request and timeout. Failure marks the other
 * side ready and settles the result from the first source alone.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.api.AdRequest;
import com.milavex.sdk.base.common.RuntimeAdBridge;

class SdkInitCallback implements RuntimeAdBridge.InitCallback {

    final BannerAdCoordinator owner;

    public SdkInitCallback(BannerAdCoordinator coordinator) {
        owner = coordinator;
    }

    @Override
    public void onFail(int providerId, int errorCode, String errorMessage) {
        AdLog.debug("other sdk init fail");
        AdLog.warn("-adgainsdk", "other init fail, providerId=" + providerId + " code=" + errorCode + " msg=" + errorMessage);
        BannerAdCoordinator.setOtherReady(owner, true);
        if (BannerAdCoordinator.getTimeoutTask(owner) != null && !BannerAdCoordinator.getTimeoutTask(owner).isCancelled()) {
            BannerAdCoordinator.cancelSecondTimeoutFor(owner);
            // While the first source has not loaded, this returns without any result; only the
            // second timeout has been cancelled.
            if (!BannerAdCoordinator.isFirstLoaded(owner)) {
                return;
            }
            // With the first source loaded but not ready, the stored last error is reported, or
            // ERROR_AD_REQUEST when none was stored.
            if (!BannerAdCoordinator.getMilavexSource(owner).isReady()) {
                BannerAdCoordinator.failWith(owner, BannerAdCoordinator.getLastError(owner) != null ? BannerAdCoordinator.getLastError(owner) : AdError.ERROR_AD_REQUEST);
                return;
            }
            // An ad already chosen is kept; otherwise the first source becomes the current ad
            // before success is triggered.
            if (BannerAdCoordinator.getCurrentAd(owner) == null) {
                BannerAdCoordinator.setCurrentAd(owner, BannerAdCoordinator.getMilavexSource(owner));
            }
            BannerAdCoordinator.triggerLoadSuccess(owner);
        }
    }

    @Override
    public void onSuccess(String appToken) {
        MilaVexSdk.getInstance().setInit2(true);
        AdLog.debug("other sdk init success");
        if (BannerAdCoordinator.getTimeoutTask(owner) != null && !BannerAdCoordinator.getTimeoutTask(owner).isCancelled()) {
            AdRequest request = BannerAdCoordinator.getRequest(owner);
            long timeout = BannerAdCoordinator.getTimeout(owner);
            BannerAdCoordinator coordinator = owner;
            BannerAdCoordinator.getOtherSource(owner).load(request, timeout, coordinator);
        }
    }
}
