/*
 * Immutable protobuf-style message holding two optional integers, cacheTop and adLoadTimeout, plus
 * unknown fields; ADAPTER handles its encoding and CREATOR builds Parcelable instances from it.
 * Equality, hashing and the text form all cover both fields and the unknown fields.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

public final class RvConfig extends com.milavex.sdk.share.proto.ProtoMessage {

    private static final long serialVersionUID = 0L;

    public static final com.milavex.sdk.share.proto.ProtoAdapter ADAPTER = new RvConfigAdapter();

    public static final Parcelable.Creator<RvConfig> CREATOR = com.milavex.sdk.share.proto.ProtoMessage.newCreator(ADAPTER);

    public final Integer cacheTop;

    public final Integer adLoadTimeout;

    public RvConfig(Integer cacheTop, Integer adLoadTimeout, UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.cacheTop = cacheTop;
        this.adLoadTimeout = adLoadTimeout;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof RvConfig)) return false;
        RvConfig o = (RvConfig) other;
        return unknownFields().equals(o.unknownFields())
                && ProtoUtils.equal(cacheTop, o.cacheTop)
                && ProtoUtils.equal(adLoadTimeout, o.adLoadTimeout);
    }

    @Override
    public int hashCode() {
        // The hash is cached in cachedHashCode, with 0 meaning not yet computed, so a hash that
        // really is 0 is recomputed on every call; each field folds in as result*37 plus its hash,
        // and null counts as 0.
        int result = super.cachedHashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + (cacheTop != null ? cacheTop.hashCode() : 0);
            result = result * 37 + (adLoadTimeout != null ? adLoadTimeout.hashCode() : 0);
            super.cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (cacheTop != null) builder.append(", cacheTop=").append(cacheTop);
        if (adLoadTimeout != null) builder.append(", ad_load_timeout=").append(adLoadTimeout);
        // Each present field adds a ", name=value" piece, and replace(0, 2, ...) swaps the first
        // ", " for the prefix: cacheTop 3 alone gives RvConfig{cacheTop=3}, and with both fields
        // null the empty builder becomes RvConfig{}.
        return builder.replace(0, 2, "RvConfig{").append('}').toString();
    }

    public static final class Builder extends MessageBuilder {
        /**
         * Builder fields start at 0, while the message constructor accepts null for either field.
         */
        public Integer cacheTop = 0;

        public Integer adLoadTimeout = 0;

        public Builder() {
        }

    }
}
