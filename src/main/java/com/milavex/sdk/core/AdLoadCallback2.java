/*
 * Runs when an ad load ends: it appends any non-empty ad batch to the owner's loaded list, hands
 * the same batch (possibly null or empty) to the listener if one is set, then calls onLoadDone.
 */
package com.milavex.sdk.core;

class AdLoadCallback2 extends ThreadUtils.Callback {
    final AdLoadHolder owner;

    public AdLoadCallback2(AdLoadHolder owner) {
        this.owner = owner;
    }

    @Override
    public void callback(Exception e) {
        if (!(AdLoadHolder.getAds(owner) == null || AdLoadHolder.getAds(owner).isEmpty())) {
            AdLoadHolder.getLoadedAds(owner).addAll(AdLoadHolder.getAds(owner));
        }
        if (AdLoadHolder.getListener(owner) != null) {
            AdLoadHolder.getListener(owner).onAdLoad(AdLoadHolder.getAds(owner));
        }
        AdLoadHolder.onLoadDone(owner);
    }
}
