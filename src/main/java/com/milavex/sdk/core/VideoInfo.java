/*
 * Immutable protocol message holding a video's width, height, url, duration and cover, plus any
 * unknown fields. ADAPTER does the encoding, and CREATOR builds Parcelable instances through that
 * adapter. Any field may be null.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

public final class VideoInfo extends com.milavex.sdk.share.proto.ProtoMessage {

    private static final long serialVersionUID = 0L;

    public static final com.milavex.sdk.share.proto.ProtoAdapter ADAPTER = new VideoInfoAdapter();

    public static final Parcelable.Creator<VideoInfo> CREATOR = com.milavex.sdk.share.proto.ProtoMessage.newCreator(ADAPTER);

    public final Integer width;

    public final Integer height;

    public final String url;

    public final Integer duration;

    public final String cover;

    public VideoInfo(Integer w, Integer h, String url, Integer duration, String cover, UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.width = w;
        this.height = h;
        this.url = url;
        this.duration = duration;
        this.cover = cover;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof VideoInfo)) {
            return false;
        } else {
            VideoInfo o = (VideoInfo)other;
            // Messages are equal only if their unknown fields match and all five fields match
            // under ProtoUtils.equal.
            return this.unknownFields().equals(o.unknownFields())
                    && ProtoUtils.equal(this.width, o.width)
                    && ProtoUtils.equal(this.height, o.height)
                    && ProtoUtils.equal(this.url, o.url)
                    && ProtoUtils.equal(this.duration, o.duration)
                    && ProtoUtils.equal(this.cover, o.cover);
        }
    }

    public int hashCode() {
        int result = this.cachedHashCode;
        // Zero means the hash has not been computed yet. A hash whose real value is 0 is therefore
        // recomputed on each call, always with the same result.
        if (result == 0) {
            result = this.unknownFields().hashCode();
            // Each step multiplies by 37 and adds the field's hash, with 0 for a null field.
            result = result * 37 + (this.width != null ? this.width.hashCode() : 0);
            result = result * 37 + (this.height != null ? this.height.hashCode() : 0);
            result = result * 37 + (this.url != null ? this.url.hashCode() : 0);
            result = result * 37 + (this.duration != null ? this.duration.hashCode() : 0);
            result = result * 37 + (this.cover != null ? this.cover.hashCode() : 0);
            this.cachedHashCode = result;
        }

        return result;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (this.width != null) {
            builder.append(", w=");
            builder.append(this.width);
        }

        if (this.height != null) {
            builder.append(", h=");
            builder.append(this.height);
        }

        if (this.url != null) {
            builder.append(", url=");
            builder.append(this.url);
        }

        if (this.duration != null) {
            builder.append(", duration=");
            builder.append(this.duration);
        }

        if (this.cover != null) {
            builder.append(", cover=");
            builder.append(this.cover);
        }

        // Every present field was written with a leading ", ". Replacing the first two characters
        // turns that into "Video{": width 640 and url "a" give "Video{w=640, url=a}". With all
        // fields null the builder is empty and the result is "Video{}".
        builder.replace(0, 2, "Video{");
        builder.append('}');
        return builder.toString();
    }
}
