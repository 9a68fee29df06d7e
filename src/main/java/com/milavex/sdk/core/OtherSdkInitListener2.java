/*
 * Init callback for the second ad source of a RewardAdCoordinator. On success it marks the SDK's
 * second init as done and, if the load timer exists and is not cancelled, starts a load from the
 * other source with the coordinator's request and timeout. On failure it marks source two as done.
 * If the timer is still live and source one has finished, it completes the load with the first
 * source's ad or fails with the stored error.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.common.RuntimeAdBridge;

class OtherSdkInitListener2 implements RuntimeAdBridge.InitCallback{
    final RewardAdCoordinator loader;

    public OtherSdkInitListener2(RewardAdCoordinator loader) {
        this.loader = loader;
    }

    @Override
    public void onFail(int providerId, int errorCode, String errorMsg) {
        AdLog.info("other sdk init fail");
        AdLog.error("-adgainsdk", "other init fail, providerId=" + providerId + " code=" + errorCode + " msg=" + errorMsg);
        RewardAdCoordinator.setSourceTwoDone(loader, true);
        if (RewardAdCoordinator.getLoadTimer(loader) == null || RewardAdCoordinator.getLoadTimer(loader).isCancelled()) {
            return;
        }

        RewardAdCoordinator.stopBidTimeout(loader);
        // If source one has not finished yet, this path stops here after stopping the bid timeout,
        // and no result is delivered from it.
        if (RewardAdCoordinator.isSourceOneDone(loader)) {
            if (RewardAdCoordinator.getMilavexSource(loader).getLoadedAd() != null) {
                // An ad that is already current is kept. The first source's ad is only set when no
                // ad is current.
                if (RewardAdCoordinator.getCurrentAd(loader) == null) {
                    RewardAdCoordinator.setCurrentAd(loader, RewardAdCoordinator.getMilavexSource(loader));
                }
                RewardAdCoordinator.triggerLoadSuccess(loader);
                return;
            }
            // When source one finished without an ad, the failure uses the last recorded error, or
            // ERROR_AD_REQUEST if none was stored.
            RewardAdCoordinator.failWith(loader, RewardAdCoordinator.getLastError(loader) != null ? RewardAdCoordinator.getLastError(loader) : AdError.ERROR_AD_REQUEST);
        }
    }

    @Override
    public void onSuccess(String providerId) {
        MilaVexSdk.getInstance().setInit2(true);
        AdLog.info("other sdk init success");
        if (RewardAdCoordinator.getLoadTimer(loader) == null || RewardAdCoordinator.getLoadTimer(loader).isCancelled()) {
            return;
        }
        RewardAdCoordinator.getOtherSource(loader).loadAd(RewardAdCoordinator.getAdRequest(loader), RewardAdCoordinator.getTimeoutMillis(loader), loader);
    }
}
