/*
 * Immutable protobuf message with two optional strings, appId and sdkVersion, plus any unknown
 * fields carried from decoding. Encoding and decoding go through ADAPTER, and the Parcelable
 * creator is built from that same adapter; equals and hashCode cover the unknown fields as well as
 * both strings.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

public final class SdkConfigRequest extends ProtoMessage {
    private static final long serialVersionUID = 0L;
    public static final ProtoAdapter ADAPTER = new PairMessageAdapter();
    /**
     * CREATOR must stay declared after ADAPTER, because static fields initialise in declaration
     * order and a CREATOR built first would read a null adapter.
     */
    public static final Parcelable.Creator<SdkConfigRequest> CREATOR = ProtoMessage.newCreator(SdkConfigRequest.ADAPTER);
    public final String appId;
    public final String sdkVersion;

    public SdkConfigRequest(String appid, String sdkVersion, UnknownFieldSet unknownFieldSet) {
        super(ADAPTER, unknownFieldSet);
        this.appId = appid;
        this.sdkVersion = sdkVersion;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SdkConfigRequest)) {
            return false;
        }
        SdkConfigRequest sdkConfigRequest = (SdkConfigRequest) obj;
        return unknownFields().equals(sdkConfigRequest.unknownFields()) && ProtoUtils.equals(this.appId, sdkConfigRequest.appId) && ProtoUtils.equals(this.sdkVersion, sdkConfigRequest.sdkVersion);
    }

    @Override
    public int hashCode() {
        // The hash is cached in cachedHashCode, and 0 means not yet computed, so a message whose
        // real hash is 0 is recomputed on every call.
        int i = this.cachedHashCode;
        if (i == 0) {
            // Combines the unknown fields, then appId, then sdkVersion, multiplying by 37 between
            // steps; a null field counts as 0.
            int i2 = ((unknownFields().hashCode() * 37) + (this.appId != null ? this.appId.hashCode() : 0)) * 37;
            i = this.sdkVersion != null ? this.sdkVersion.hashCode() : 0;
            i = i2 + i;
            this.cachedHashCode = i;
        }
        return i;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (this.appId != null) {
            stringBuilder.append(", appId=");
            stringBuilder.append(this.appId);
        }
        if (this.sdkVersion != null) {
            stringBuilder.append(", sdkVersion=");
            stringBuilder.append(this.sdkVersion);
        }
        // Each present field is prefixed with ", ", so replacing the first two characters turns
        // that prefix into the type name; with both fields null the builder is empty and the
        // result is "SdkConfigRequest{}".
        return stringBuilder.replace(0, 2, "SdkConfigRequest{").append('}').toString();
    }
}
