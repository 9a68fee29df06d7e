/*
 * Orders bids by price, highest first, comparing only the integer parts, so 5.9 and 5.2 compare
 * equal.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

/**
 * 按出价从高到低排序。
 */
class PriorityComparator2 implements Comparator {

    @Override
    public int compare(Object obj, Object obj2) {
        Bid bid = (Bid) obj;
        Bid bid2 = (Bid) obj2;
        return bid2.price.intValue() - bid.price.intValue();
    }

    public PriorityComparator2(BidSorter owner) {
    }
}
