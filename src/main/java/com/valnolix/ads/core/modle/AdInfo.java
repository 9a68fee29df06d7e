/*
 * Holds one ad's display data. Mergers such as BasicInfoMerger and ListItemMerger fill it in
 * through the public fields, and AdItem and MaterialData read it back through the getters.
 */
package com.valnolix.ads.core.modle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class AdInfo {

    public String title;
    public String description;
    public String brandName;
    public String creativeId;
    public int materialType;

    public int ecpm;

    public String videoUrl;
    public String logoUrl;
    public String landingPage;
    public String downloadUrl;
    public String sourceTag;
    public int adType;

    public String appName;
    public String subtitle;
    public String tag;

    /**
     * A raw map that BasicInfoMerger fills from the entry's extras JSON, with String values.
     */
    public HashMap extras;
    public int duration;

    public String extraData;

    /**
     * Final, and set to -1 by the only constructor; AdItem orders, compares and hashes items by
     * this value.
     */
    public final int sequenceNumber;

    public ArrayList imageInfoList;

    public AdInfo() {
        this.sequenceNumber = -1;
    }

    public final String getLandingPage() {
        return landingPage;
    }

    public final String getCreativeId() {
        return creativeId;
    }

    public final String getDescription() {
        return description;
    }

    public final String getBrandName() {
        return brandName;
    }

    public final List getImageInfoList() {
        // Never returns null: an unset list reads as an empty immutable list, so callers can
        // iterate without a check.
        return imageInfoList != null ? imageInfoList : Collections.emptyList();
    }

    public final String getLogoUrl() {
        return logoUrl;
    }

    public final int getMaterialType() {
        return materialType;
    }

    public final String getTitle() {
        return title;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final int getEcpm() {
        return ecpm;
    }
}
