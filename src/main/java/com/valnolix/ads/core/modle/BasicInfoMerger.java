/*
 * Copies an entry's scalar fields, such as ecpm, creative id, ad type and brand, into the item's
 * AdInfo, and turns its extras JSON object into a map.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class BasicInfoMerger implements Merger {

    @Override
    public final void merge(AdItem adItem, AdItemData adItemData) {
        AdInfo adInfo = adItem.adInfo;
        if (adInfo == null) {
            return;
        }
        adInfo.ecpm = adItemData.ecpm;
        adInfo.creativeId = adItemData.creativeId;
        adInfo.adType = adItemData.adType;
        adInfo.sourceTag = adItemData.sourceTag;
        adInfo.subtitle = adItemData.subtitle;
        adInfo.brandName = adItemData.brandName;
        adInfo.duration = adItemData.duration;
        adInfo.tag = adItemData.tag;
        JSONObject extras = adItemData.extras;
        if (extras != null) {
            try {
                // The object is serialized and parsed again into a map with String values; on a
                // JSONException, extras keeps its earlier value, which is null for a new AdInfo.
                adInfo.extras = JsonUtils.parseJsonMap(extras.toString(), String.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
}
