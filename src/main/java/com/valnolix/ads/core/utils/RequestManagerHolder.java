/*
 * Wraps the AdRequestManager that startLoad stores on the dispatcher as the current session, one
 * holder per load.
 */
package com.valnolix.ads.core.utils;

public final class RequestManagerHolder {
    public final AdRequestManager manager;

    public RequestManagerHolder(AdRequestManager manager) {
        this.manager = manager;
    }
}
