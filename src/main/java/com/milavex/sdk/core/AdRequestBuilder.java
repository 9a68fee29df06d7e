/*
 * Mutable builder whose public fields start as empty strings and empty lists. build copies them,
 * together with the unknown fields, into a new AdRequestData.
 */
package com.milavex.sdk.core;

import java.util.List;

public final class AdRequestBuilder extends MessageBuilder {
    public List clicks = ProtoUtils.emptyList();
    public String extra = "";
    public List impressions = ProtoUtils.emptyList();
    public List events = ProtoUtils.emptyList();
    public String placementId = "";
    public String requestId = "";
    public String sdkVersion = "";
    public String userAgent = "";

    /**
     * The fields are not reset, so later calls build from whatever values are set at that time.
     */
    public AdRequestData build() {
        return new AdRequestData(this.placementId, this.requestId, this.sdkVersion, this.userAgent, this.impressions, this.clicks, this.events, this.extra, getUnknownFields());
    }
}
