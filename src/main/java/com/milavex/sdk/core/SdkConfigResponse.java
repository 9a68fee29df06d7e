/*
 * Immutable protobuf-style response message carrying a result code, an error message and an
 * AppConfig payload, plus unknown fields. Parceling goes through CREATOR, which is built from
 * ADAPTER, here a FeedbackAdapter instance. Two responses are equal only when all three fields and
 * the unknown fields match, and the hash and text form use the same fields.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

public final class SdkConfigResponse extends ProtoMessage {

    private static final long serialVersionUID = 0L;

    public static final ProtoAdapter ADAPTER = new FeedbackAdapter();

    public static final Parcelable.Creator<SdkConfigResponse> CREATOR = ProtoMessage.newCreator(ADAPTER);

    /**
     * 结果码
     */
    public final Integer code;

    /**
     * 描述
     */
    public final String errorMessage;

    /**
     * 业务数据
     */
    public final AppConfig config;

    public SdkConfigResponse(Integer code, String errorMessage, AppConfig config, UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.code = code;
        this.errorMessage = errorMessage;
        this.config = config;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof SdkConfigResponse)) return false;
        SdkConfigResponse o = (SdkConfigResponse) other;
        // config is also compared through ProtoUtils.equal, so AppConfig's own equality decides
        // that part of the result.
        return unknownFields().equals(o.unknownFields())
                && ProtoUtils.equal(code, o.code)
                && ProtoUtils.equal(errorMessage, o.errorMessage)
                && ProtoUtils.equal(config, o.config);
    }

    @Override
    public int hashCode() {
        // The hash is cached and recomputed while it is 0, as ((unknown*37 + code)*37 +
        // message)*37 + config, with each null field adding 0.
        int result = super.cachedHashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (code != null ? code.hashCode() : 0);
            result = result * 37 + (errorMessage != null ? errorMessage.hashCode() : 0);
            result = result * 37 + (config != null ? config.hashCode() : 0);
            super.cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (code != null) builder.append(", code=").append(code);
        if (errorMessage != null) builder.append(", error_message=").append(errorMessage);
        if (config != null) builder.append(", config=").append(config);
        // The first ", " is replaced by the prefix, so a response with only code 0 prints
        // SdkConfigResponse{code=0}, and one with no fields prints SdkConfigResponse{}.
        return builder.replace(0, 2, "SdkConfigResponse{").append('}').toString();
    }
}
