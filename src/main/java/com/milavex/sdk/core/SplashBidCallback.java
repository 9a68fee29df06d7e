/*
 * Handles the bid request result for a splash AdConfig, working only through its static accessors.
 * On success, it picks an ad from the bid response, sends a win or loss notice, and shows the ad.
 * When the response gives no ad, or the request fails, it falls back to a local ad and reports no
 * ad if none is available.
 */
package com.milavex.sdk.core;

class SplashBidCallback implements BidRequest.BidCallback {
    final AdConfig coordinator;

    public SplashBidCallback(AdConfig coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public void onSuccess(ServerBidResponse response) {
        AdLog.debug("bid request onSuccess");
        // The bidding flag is cleared first, so it is reset even on the early returns below.
        AdConfig.setBidding(coordinator, false);
        // A finished coordinator, or one whose bid source already reported a loss, ignores the
        // response.
        if (AdConfig.isFinished(coordinator) || AdConfig.getBidSource(coordinator).lossReported) {
            return;
        }

        AdConfig.setSelectedAd(coordinator, AdConfig.selectBid(coordinator, response));
        if (AdConfig.getSelectedAd(coordinator) != null) {
            // The timer is cancelled before the abort check, so an aborted flow returns with its
            // timer already stopped.
            if (AdConfig.isTimerRunning(coordinator)) {
                AdConfig.cancelTimer(coordinator);
            }
            if (AdConfig.isAborted(coordinator)) {
                return;
            }

            if (AdConfig.getSelectedAd(coordinator) instanceof MilavexSplashSource) {
                // A Milavex winner gets the response price as its win notice, or 0 when the
                // response holds no bid.
                if (AdConfig.getBidResponse(coordinator).getBid() != null) {
                    ((MilavexSplashSource) AdConfig.getSelectedAd(coordinator)).sendWinNotice(AdConfig.getBidResponse(coordinator).getPrice());
                } else {
                    ((MilavexSplashSource) AdConfig.getSelectedAd(coordinator)).sendWinNotice(0);
                }
            } else if(AdConfig.getBidSource(coordinator).isReady()){
                // When another ad wins and the bid source is ready, the bid source receives a loss
                // notice with its formatted price.
                AdConfig.getBidSource(coordinator).sendLossNotice(PriceUtils.format(AdConfig.getBidSource(coordinator).getPrice()), "");
            }
            AdConfig.showSelectedAd(coordinator);
        } else if (!AdConfig.isAborted(coordinator)) {
            AdConfig.setSelectedAd(coordinator, AdConfig.pickLocalAd(coordinator));
            if (AdConfig.getSelectedAd(coordinator) != null) {
                if (AdConfig.isTimerRunning(coordinator)) {
                    AdConfig.cancelTimer(coordinator);
                }
                AdConfig.showSelectedAd(coordinator);
            } else {
                AdConfig.onNoAdAvailable(coordinator);
            }
        }
    }

    @Override
    public void onError(BidError error) {
        AdLog.debug("bid request onError");
        AdConfig.setBidding(coordinator, false);
        AdLog.info("SplashAdCoordinator", "bid request failed, fallback to local selection: " + error);
        // Unlike onSuccess, an error returns early on abort before any local selection is tried.
        if (AdConfig.isFinished(coordinator) || AdConfig.isAborted(coordinator)) {
            return;
        }

        AdConfig.setSelectedAd(coordinator, AdConfig.pickLocalAd(coordinator));
        if (AdConfig.getSelectedAd(coordinator) != null) {
            if (AdConfig.isTimerRunning(coordinator)) {
                AdConfig.cancelTimer(coordinator);
            }
            AdConfig.showSelectedAd(coordinator);
        } else {
            AdConfig.onNoAdAvailable(coordinator);
        }
    }
}
