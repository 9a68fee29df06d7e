package com.valnolix.ads.core.utils;

import com.valnolix.ads.core.modle.AdItem;

/**
 * Immutable bundle that OrientationTracker.start passes to its TaskTimer: the tracker itself, the
 * listener to call back and the ad item, which may be null.
 */
public final class LoadTask {
    public final AdItem adData;
    public final OrientationTracker tracker;
    public final OrientationListener listener;

    public LoadTask(OrientationTracker ctrl, OrientationListener cb, AdItem ad) {
        this.tracker = ctrl;
        this.listener = cb;
        this.adData = ad;
    }
}
