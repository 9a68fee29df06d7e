/*
 * Holds the Merger chain that AdResponseParser runs on every entry, plus shared helper instances
 * such as the MaterialMerger and ItemInfoMerger used by ExtraResourceMerger and ListItemMerger.
 * The static block builds them all once, when the class is first used.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.core.modle.merger.AdInfoMerger;
import com.valnolix.ads.core.modle.merger.ItemInfoMerger;
import com.valnolix.ads.core.modle.merger.MaterialMerger;
import com.valnolix.ads.core.modle.merger.SizeMerger;
import com.valnolix.ads.core.modle.merger.SlotMerger;

import java.util.ArrayList;

/**
 * 广告解析器注册器
 */
public final class MergerRegistry {

    public static final ArrayList<Merger> mergers;

    public static final AdInfoMerger basicInfoMerger;
    public static final SizeMerger sizeMerger;
    public static final MaterialMerger materialMerger;
    public static final ItemInfoMerger listItemMerger;
    public static final SlotMerger slotMerger;

    static {
        mergers = new ArrayList<>();
        basicInfoMerger = new AdInfoMerger();
        sizeMerger = new SizeMerger();
        materialMerger = new MaterialMerger();
        listItemMerger = new ItemInfoMerger();
        slotMerger = new SlotMerger();

        // The add order is the order in which AdResponseParser applies the mergers to each item.
        mergers.add(new BasicInfoMerger()); // basic ad info
        mergers.add(new ListItemMerger()); // list item mergers
        mergers.add(new AdStyleMerger());
        mergers.add(new ExtraResourceMerger());


    }

}
