/*
 * Message holding two URL strings, log and ads, plus its unknown fields. Equality and hashing
 * treat null fields as equal and as 0. The text form lists only the fields that are not null.
 * ADAPTER handles encoding and CREATOR exposes it as a Parcelable. The nested Builder starts both
 * fields as empty strings.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

/**
 * 网址包，包含日志接收和广告请求两个
 */
public final class UrlConfig extends ProtoMessage {
    private static final long serialVersionUID = 0L;
    public static final ProtoAdapter ADAPTER = new UrlConfigAdapter();
    public static final Parcelable.Creator<UrlConfig> CREATOR =
            ProtoMessage.newCreator(ADAPTER);

    public final String log;
    public final String ads;

    public UrlConfig(String log, String ads, UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.log = log;
        this.ads = ads;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof UrlConfig)) return false;
        UrlConfig that = (UrlConfig) object;
        return unknownFields().equals(that.unknownFields())
                && ProtoUtils.areEqual(log, that.log)
                && ProtoUtils.areEqual(ads, that.ads);
    }

    @Override
    public int hashCode() {
        int result = cachedHashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            // Null fields add 0. For example, with both fields null the result is the
            // unknown-fields hash times 37 times 37, that is, times 1369.
            result = result * 37 + (log != null ? log.hashCode() : 0);
            result = result * 37 + (ads != null ? ads.hashCode() : 0);
            cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (log != null) builder.append(", log=").append(log);
        if (ads != null) builder.append(", ads=").append(ads);
        // With both fields null the builder is empty and the result is "UrlConfig{}". With only
        // ads set to x, the result is "UrlConfig{ads=x}".
        return builder.replace(0, 2, "UrlConfig{").append('}').toString();
    }

    public static final class Builder extends MessageBuilder {
        /**
         * The builder defaults to empty strings rather than null, while the message's own equals,
         * hashCode and toString also handle null values.
         */
        public String log = "";
        public String ads = "";
    }
}
