/*
 * Full-screen variant of DownloadDialog built from an ad unit, adding a tip text and a switch that
 * can allow full-screen clicks.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

public class FullScreenAd extends DownloadDialog {

    private boolean clickEnabled;
    public String tip = "";

    public FullScreenAd(MilavexAdUnit adData) {
        super(adData);
        applyAdSettings(adData);
    }

    public static FullScreenAd fromUnit(MilavexAdUnit adData) {
        return new FullScreenAd(adData);
    }

    /**
     * True when enableFullScreenClick is 0 or clickEnabled was set, and only while the SDK user
     * status is 0; enableFullScreenClick 1 with clickEnabled false gives false.
     */
    public boolean isFullScreenClickable() {
        return (this.enableFullScreenClick == 0 || this.clickEnabled) && AdSdkConfig.getInstance().getUserStatus() == 0;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public String getTip() {
        return this.tip;
    }

    public int getBtnStyle() {
        return this.btnStyle;
    }
}
