/*
 * Captures one AdItem's bidding values at construction and exposes them through
 * IValnoLixMaterialData. notifyWin and notifyLoss send a BidEvent, tagged with the request id, to
 * the item's win or loss notice URLs through TrackingManager.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.common.track.TrackingManager;
import com.valnolix.ads.common.track.event.BidEvent;
import com.valnolix.ads.core.interfaces.IValnoLixMaterialData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 物料对象
 */
public final class MaterialData implements IValnoLixMaterialData {

    public final long ecpm;

    public final List winNoticeUrls; //. win
    public final List lossNoticeUrls; //. loss
    public final String requestId;

    public final int materialType;
    public final String creativeId;
    public final String description;
    public final String title;
    public final String logoUrl;
    public final List imageInfoList;

    /**
     * Scalar values are copied here, so later edits to the AdItem's fields are not seen; the URL
     * lists are the item's own list objects.
     */
    public MaterialData(final AdItem item) {
        this.ecpm = item.getAdInfo().getEcpm();

        this.winNoticeUrls = item.getResources();
        this.lossNoticeUrls = item.getResourceExtras();
        this.requestId = item.getRequestId();
        this.creativeId = item.getAdInfo().getCreativeId();
        this.materialType = item.getAdInfo().getMaterialType();
        this.description = item.getAdInfo().getDescription();
        this.title = item.getAdInfo().getTitle();
        // Never null, since AdInfo substitutes an empty list.
        this.imageInfoList = item.getAdInfo().getImageInfoList();
        this.logoUrl = item.getAdInfo().getLogoUrl();
    }

    @Override
    public final int getAdMaterialType() {
        return materialType;
    }

    @Override
    public final String getCreativeId() {
        return creativeId;
    }

    @Override
    public final String getDescription() {
        return description;
    }

    @Override
    public final long getEcpm() {
        return ecpm;
    }

    @Override
    public final Map getExtra() {
        return Collections.emptyMap();
    }

    @Override
    public final List getImageInfoList() {
        return imageInfoList;
    }

    @Override
    public final String getLogoUrl() {
        return logoUrl;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void notifyLoss(float winECPM, IValnoLixBiddingAdData.LOSS_REASON reason, String additionalWinnerECPM) {
        // The winning price is truncated to an int, so 12.9 becomes 12; the event carries the loss
        // reason's code and the "bid_fail" label.
        final BidEvent event = new BidEvent((int)winECPM, reason.code, "bid_fail", requestId);
        TrackingManager.track(lossNoticeUrls, event);
    }

    @Override
    public final void notifyWin(float winECPM) {
        // Applies the same truncation; a win is sent with reason code 1 and the "bid_win" label.
        final BidEvent event = new BidEvent((int)winECPM, 1, "bid_win", requestId);
        TrackingManager.track(winNoticeUrls, event);
    }
    
}
