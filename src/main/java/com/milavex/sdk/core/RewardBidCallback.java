/*
 * Handles the result of a server bid request for RewardAdCoordinator. Both paths first clear the
 * bid-requested flag and stop while an ad is showing. They then try to pick an ad, mark the
 * coordinator ready and fire load success, stopping the load timer when source one is done. If no
 * ad can be picked, runCheckLoadFailed decides the outcome.
 */
package com.milavex.sdk.core;

class RewardBidCallback implements BidApi.BidCallback {
    final RewardAdCoordinator owner;

    public RewardBidCallback(RewardAdCoordinator owner) {
        this.owner = owner;
    }

    @Override
    public void onError(BidError bidError) {
        AdLog.debug("bid request onError");
        RewardAdCoordinator.setBidRequested(owner, false);
        AdLog.warn("RewardAdCoordinator", "bid request failed, fallback to local selection: " + bidError);
        // On error, a load that already finished is left alone; otherwise the locally picked bid
        // ad stands in for the server result.
        if (RewardAdCoordinator.isShowing(owner)) {
            return;
        }
        if (RewardAdCoordinator.isLoadFinished(owner)) {
            return;
        }
        RewardAdCoordinator.setCurrentAd(owner, RewardAdCoordinator.pickBidAd(owner));
        if (RewardAdCoordinator.getCurrentAd(owner) != null) {
            // The load timer is stopped only when source one is done; status and success proceed
            // either way.
            if (RewardAdCoordinator.isSourceOneDone(owner)) {
                RewardAdCoordinator.stopLoadTimer(owner);
            }
            RewardAdCoordinator.setStatus(owner, AdStatus.AdStatusReady);
            RewardAdCoordinator.triggerLoadSuccess(owner);
            return;
        }
        RewardAdCoordinator.runCheckLoadFailed(owner);
    }

    @Override
    public void onSuccess(ServerBidResponse bidResponse) {
        AdLog.debug("bid request onSuccess");
        RewardAdCoordinator.setBidRequested(owner, false);
        if (RewardAdCoordinator.isShowing(owner)) {
            return;
        }
        // If the other source has already finished, handling ends here, before any bid is
        // selected.
        if (RewardAdCoordinator.getOtherSource(owner).finished) {
            return;
        }
        RewardAdCoordinator.setCurrentAd(owner, RewardAdCoordinator.selectServerBid(owner, bidResponse));
        if (RewardAdCoordinator.getCurrentAd(owner) != null) {
            if (RewardAdCoordinator.isSourceOneDone(owner)) {
                RewardAdCoordinator.stopLoadTimer(owner);
            }
            // A load that finished meanwhile keeps its status and gets no win notice, although the
            // timer may already have been stopped above.
            if (RewardAdCoordinator.isLoadFinished(owner)) {
                return;
            }
            RewardAdCoordinator.setStatus(owner, AdStatus.AdStatusReady);
            // An MilaVex winner gets sendWin with the MilaVex source's price, or 0 without ad info.
            // Otherwise the other source is notified only if it is ready.
            if (RewardAdCoordinator.getCurrentAd(owner) instanceof MilaVexRewardSource) {
                if (RewardAdCoordinator.getMilavexSource(owner).getAdInfo() != null) {
                    ((MilaVexRewardSource) RewardAdCoordinator.getCurrentAd(owner)).sendWin(RewardAdCoordinator.getMilavexSource(owner).getPrice());
                } else {
                    ((MilaVexRewardSource) RewardAdCoordinator.getCurrentAd(owner)).sendWin(0);
                }
            } else if (RewardAdCoordinator.getOtherSource(owner).isReady()) {
                RewardAdCoordinator.getOtherSource(owner).notifyWin(PriceFormatter.format(RewardAdCoordinator.getOtherSource(owner).getPrice()), "");
            }
            RewardAdCoordinator.triggerLoadSuccess(owner);
            return;
        }
        // When the server bid yields no ad, the same local fallback as onError is used.
        if (RewardAdCoordinator.isLoadFinished(owner)) {
            return;
        }
        RewardAdCoordinator.setCurrentAd(owner, RewardAdCoordinator.pickBidAd(owner));
        if (RewardAdCoordinator.getCurrentAd(owner) != null) {
            if (RewardAdCoordinator.isSourceOneDone(owner)) {
                RewardAdCoordinator.stopLoadTimer(owner);
            }
            RewardAdCoordinator.setStatus(owner, AdStatus.AdStatusReady);
            RewardAdCoordinator.triggerLoadSuccess(owner);
            return;
        }
        RewardAdCoordinator.runCheckLoadFailed(owner);
    }
}
