/*
 * Copies an entry's style content and type into the item's AdStyleInfo, and for type 3 pulls the
 * packet field out of the content JSON.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.common.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 广告附加信息解析, 扩展信息
 */
public final class AdStyleMerger implements Merger {

    @Override
    public final void merge(AdItem adItem, AdItemData adItemData) {

        AdStyleInfo adStyle = adItem.adStyle;
        if (adStyle == null) {
            return;
        }
        StyleData styleData = adItemData.style;
        if (styleData == null) {
            return;
        }
        String content = adStyle.content = styleData.content;
        adStyle.type = styleData.type;
        // Empty content stops here, leaving packet as it was.
        if (JsonUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(adStyle.content);
            int type = adStyle.type;
            if (type == 3) {
                adStyle.packet = object.optString("packet");
                return;
            }
            if (type == 2) {
                object.optInt("dur");
                object.optInt("height");
                object.optInt("width");
                return;
            }
            object.optInt("height");
            object.optInt("width");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
