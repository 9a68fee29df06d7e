/*
 * Routes each resource of an entry to the handler registered for its type in the shared
 * MaterialMerger, which writes the value into the item's MaterialList.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.core.modle.merger.MaterialMerger;
import com.valnolix.ads.core.modle.merger.ResourceHandler;

import java.util.List;

public final class ExtraResourceMerger implements Merger {

    @Override
    public final void merge(AdItem adItem, AdItemData adItemData) {

        MaterialMerger merger = MergerRegistry.materialMerger;
        MaterialList list = adItem.resources;
        if (list == null) {
            return;
        }
        List extra = adItemData.resources;
        if (extra == null) {
            return;
        }
        for (ResourceItem item : (List<ResourceItem>) extra) {
            // Types without a registered handler are skipped without error.
            ResourceHandler handler = (ResourceHandler) merger.handlers.get(item.type);
            if (handler != null) {
                handler.apply(list, item.value);
            }
        }
    }

}
