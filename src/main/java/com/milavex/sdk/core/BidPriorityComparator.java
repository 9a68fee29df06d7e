/*
 * Orders BidItem values by ascending priority using Integer.compare, so lower priority values come
 * first.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

/**
 * 按 priority 升序排序
 */
class BidPriorityComparator implements Comparator<BidItem> {
    @Override
    public int compare(BidItem o1, BidItem o2) {
        return Integer.compare(o1.priority, o2.priority);
    }

    public BidPriorityComparator(BidManager bidManager) {}
}
