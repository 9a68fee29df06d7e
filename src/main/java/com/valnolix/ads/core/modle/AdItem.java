/*
 * Wraps one parsed ad: its request id plus AdInfo, SlotSettings, MaterialList and AdStyleInfo
 * parts. The constructor creates these parts empty, and AdResponseParser's mergers fill them.
 * Items are ordered and compared by AdInfo.sequenceNumber, and isPlayable combines the ad type
 * with the slot settings.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.core.AdSettings;

import java.util.List;

public final class AdItem implements Comparable {

    public final String requestId;
    public final AdInfo adInfo;
    public final SlotSettings slotSettings;
    /**
     * Not final, and set only when the response entry names an app; otherwise it stays null.
     */
    public AppInformation appInformation;
    public final MaterialList resources;
    public final AdStyleInfo adStyle;

    public AdItem(String requestId) {
        this.adInfo = new AdInfo();
        this.slotSettings = new SlotSettings();
        this.resources = new MaterialList();
        this.adStyle = new AdStyleInfo();
        this.requestId = requestId;
        System.currentTimeMillis();
    }

    public final AppInformation getAppInformation() {
        return appInformation;
    }

    public final AdInfo getAdInfo() {
        return adInfo;
    }

    /**
     * Returns the loss notice URL list held in the resources, which MaterialData uses for
     * notifyLoss.
     */
    public final List getResourceExtras() {
        return resources.lossNoticeUrls;
    }

    @Override
    public final int compareTo(Object another) {
        final AdItem other = (AdItem) another;

        int self = this.adInfo.sequenceNumber;
        int hint = other.adInfo.sequenceNumber;
        if (self < hint) {
            return -1;
        } else if (self > hint) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Returns the win notice URL list held in the resources, which MaterialData uses for
     * notifyWin.
     */
    public final List getResources() {
        return resources.winNoticeUrls;
    }

    public final String getRequestId() {
        return requestId;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (object instanceof AdItem) {
            AdItem other = (AdItem) object;
            return this.adInfo.sequenceNumber == other.adInfo.sequenceNumber;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return adInfo.sequenceNumber;
    }

    public final SlotSettings getSlotSettings() {
        return slotSettings;
    }

    /**
     * Requires the global AdSettings.playableEnabled switch. Ad types 1 and 2 are playable when
     * clickAction is 1, types 5 and 18 when displayCount is 1, and any other type is not. Example:
     * type 18 with displayCount 3 gives false.
     */
    public final boolean isPlayable() {
        boolean result = false;

        if (adInfo != null && slotSettings != null && AdSettings.playableEnabled) {
            switch (adInfo.adType) {
                case 1:
                case 2: {
                    result = slotSettings.clickAction == 1;
                }
                break;

                case 5:
                case 18: {
                    result = slotSettings.displayCount == 1;
                }
                break;

                default:
                    break;
            }
        }

        return result;
    }

}
