/*
 * Wraps LocationHelper.requestLocationUpdate in a Runnable so the location refresh can be given to
 * an executor or thread.
 */
package com.valnolix.ads.common.utils;

public final class LocationRequestTask implements Runnable {
    public final LocationHelper locationHelper;

    public LocationRequestTask(LocationHelper locationHelper) {
        this.locationHelper = locationHelper;
    }

    public final void run() {
        this.locationHelper.requestLocationUpdate();
    }
}
