/*
 * Orders AdRequestInfo entries by ascending priority; the constructor argument is ignored.
 */
package com.milavex.sdk.core;

import java.util.Comparator;

class KjIdComparator implements Comparator<AdRequestInfo> {
 
    @Override
    public int compare(AdRequestInfo o1, AdRequestInfo o2) {
        return Integer.compare(o1.priority,o2.priority);
    }

    public KjIdComparator(InterstitialAdCoordinator shellhelper) {
    }
}
