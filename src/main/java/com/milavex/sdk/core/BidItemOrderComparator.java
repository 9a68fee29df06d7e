/*
 * Sorts bid items in ascending order of their integer order field, so order 1 comes before order
 * 3.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

class BidItemOrderComparator implements Comparator<BidItem> {
        BidItemOrderComparator(com.milavex.sdk.core.AdConfig config) {
        }

        public int compare(BidItem first, BidItem second) {
            int o1 = first.order;
            int o2 = second.order;
            return Integer.compare(o1, o2);
        }
    }
