package com.valnolix.ads.core.utils;

import com.valnolix.ads.core.controller.LoaderRef;

/**
 * Immutable bundle that SpinController.start creates for each run and hands to
 * GyroscopeManager.register: the controller, a fresh SpinState, the elapsedRealtime start time and
 * the loader callback.
 */
public final class LoadRequest {
    public final SpinController scheduler;
    public final SpinState state;
    public final long startTime;
    public final LoaderRef callback;

    public LoadRequest(SpinController s, SpinState ss, long t, LoaderRef r) {
        this.scheduler = s;
        this.state = ss;
        this.startTime = t;
        this.callback = r;
    }
}
