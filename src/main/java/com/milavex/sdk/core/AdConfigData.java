/*
 * Holds a flat, mutable record of device, network and app descriptors on top of MessageBuilder,
 * with every field public so callers fill it in directly and no method validating the values.
 */
package com.milavex.sdk.core;

import java.util.Map;

public final class AdConfigData extends MessageBuilder {
    public String platform;
    public String osVersion;
    public Integer osType;
    public String userAgent;
    public String screenSize;
    public String appVersion;
    public String appName;
    public String imei;
    public String androidId;
    public String macAddress;
    public String brand;
    public String buildId;
    public Integer sdkType;
    public Map extras;
    public Map headers;
    public Tracking deviceInfo;
    public Integer networkType;
    public String ipAddress;
    public String language;
    public Integer screenType;
    public String carrier;
    public String timeZone;
    public Integer orientation;
    public String bundleId;
    public String oaid;
    public String serialNumber;
    public String manufacturer;
    public String model;
    public String country;
    public AdMessage extraInfo;

    /**
     * Starts all 21 String fields at the empty string and all five Integer fields at 0 rather than
     * null, so a fresh instance has no null scalar; deviceInfo and extraInfo are the only fields
     * left null.
     */
    public AdConfigData() {
        this.platform = "";
        this.osVersion = "";
        this.model = "";
        this.osType = 0;
        this.networkType = 0;
        this.ipAddress = "";
        this.userAgent = "";
        this.language = "";
        this.screenType = 0;
        this.country = "";
        this.carrier = "";
        this.timeZone = "";
        this.orientation = 0;
        this.screenSize = "";
        this.appVersion = "";
        this.appName = "";
        this.bundleId = "";
        this.imei = "";
        this.oaid = "";
        this.androidId = "";
        this.macAddress = "";
        this.serialNumber = "";
        this.brand = "";
        this.manufacturer = "";
        this.buildId = "";
        this.sdkType = 0;
        // extras and headers are filled from ProtoUtils.newMutableMap rather than left null, so
        // code reading them after construction always finds a map.
        this.extras = ProtoUtils.newMutableMap();
        this.headers = ProtoUtils.newMutableMap();
    }
}
