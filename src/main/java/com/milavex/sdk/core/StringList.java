/*
 * Message holding a list of strings together with its unknown fields. Equality, hashing and text
 * output are built from both. Encoding goes through the shared ADAPTER, which CREATOR also uses
 * for Parcelable support.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

import java.util.List;

/**
 * 字符串数组。
 */
public final class StringList extends ProtoMessage {
    private static final long serialVersionUID = 0L;
    public static final ProtoAdapter ADAPTER = new StringListAdapter();
    public static final Parcelable.Creator<StringList> CREATOR =
            ProtoMessage.newCreator(ADAPTER);

    public final List values;

    public StringList(List values, UnknownFieldSet unknownFields) {
        super(ADAPTER, unknownFields);
        this.values = ProtoUtils.copyOf("values", values);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof StringList)) return false;
        StringList that = (StringList) object;
        return unknownFields().equals(that.unknownFields())
                && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        // A cached value of 0 means the hash has not been computed yet; a hash that really is 0 is
        // simply recomputed on each call.
        int result = cachedHashCode;
        if (result == 0) {
            result = unknownFields().hashCode();
            result = result * 37 + values.hashCode();
            cachedHashCode = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (!values.isEmpty()) builder.append(", values=").append(values);
        // Each field is appended with a leading ", ", so replacing the first two characters turns
        // it into the prefix. For example, values [a] gives ", values=[a]" and then
        // "StringList{values=[a]}". An empty list leaves the builder empty, which gives
        // "StringList{}".
        return builder.replace(0, 2, "StringList{").append('}').toString();
    }
}
