/*
 * Applies each of an entry's item records to the item's AdInfo through the handlers of the shared
 * ItemInfoMerger, trying them in list order.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.core.modle.merger.ItemInfoHandler;
import com.valnolix.ads.core.modle.merger.ItemInfoMerger;

import java.util.List;

public final class ListItemMerger implements Merger {

    @Override
    public final void merge(AdItem adItem, AdItemData adItemData) {
        final List items = adItemData.items;
        // Checked before the AdInfo, so an entry without items returns early.
        if (items == null || items.isEmpty()) {
            return;
        }
        ItemInfoMerger merger = MergerRegistry.listItemMerger;
        AdInfo adInfo = adItem.adInfo;
        if (adInfo == null) {
            return;
        }
        // Null records, and records that no handler accepts, leave the AdInfo unchanged.
        for (ItemInfo itemInfo : (List<ItemInfo>) items) {
            if (itemInfo == null) {
                continue;
            }
            // the first handler that accepts the item applies it
            for (ItemInfoHandler handler : (List<ItemInfoHandler>) merger.handlers) {
                if (handler.accepts(itemInfo)) {
                    handler.apply(adInfo, itemInfo);
                    break;
                }
            }
        }
    }
    
}
