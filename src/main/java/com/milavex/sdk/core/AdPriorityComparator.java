/*
 * Sorts pool candidates through the raw Comparator interface, so every element passed in must be
 * an AdPoolCandidate or the casts throw.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

/** 优先级比较器（价格降序 + 缓存时间降序） */
class AdPriorityComparator implements Comparator {
    @Override
    public int compare(Object obj, Object obj2) {
        AdPoolCandidate first = (AdPoolCandidate) obj;
        AdPoolCandidate second = (AdPoolCandidate) obj2;
        if (second.price != first.price) {
            // Subtraction puts the higher price first: with first at 50 and second at 80 the
            // result is 30, so second sorts ahead.
            return second.price - first.price;
        }
        // Missing cache info counts as time 0, so that candidate sorts after any candidate with a
        // later cache time at the same price.
        long secondTime = second.cacheInfo != null ? second.cacheInfo.cacheTime : 0;
        long firstTime = first.cacheInfo != null ? first.cacheInfo.cacheTime : 0;
        return Long.compare(secondTime, firstTime);
    }

    public AdPriorityComparator() {
    }
}
