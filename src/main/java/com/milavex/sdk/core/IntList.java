/*
 * Immutable protobuf message holding a list of values. It is serialised by IntListAdapter and made
 * Parcelable through a creator built from that adapter.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

import java.util.List;

public final class IntList extends ProtoMessage {
    public static final ProtoAdapter ADAPTER = new IntListAdapter();
    public static final Parcelable.Creator<IntList> CREATOR = ProtoMessage.newCreator(ADAPTER);
    private static final long serialVersionUID = 0;
    public final List values;

    public IntList(List list, UnknownFieldSet unknownFieldSet) {
        super(ADAPTER, unknownFieldSet);
        this.values = ProtoUtils.immutableCopyOf("values", list);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IntList)) {
            return false;
        }
        IntList intVar = (IntList) obj;
        return unknownFields().equals(intVar.unknownFields()) && this.values.equals(intVar.values);
    }

    @Override
    public int hashCode() {
        // The hash is memoized, and 0 means not yet computed, so a real hash of 0 is recomputed on
        // every call.
        int i = this.memoizedHashCode;
        if (i != 0) {
            return i;
        }
        // Example: an unknown-fields hash of 2 and a values hash of 5 give 2*37+5 = 79.
        int hashCode = (unknownFields().hashCode() * 37) + this.values.hashCode();
        this.memoizedHashCode = hashCode;
        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each field is written with a leading ", ", and the first two characters are then
        // replaced with IntList{. So values [1, 2] give IntList{values=[1, 2]}, and an empty list
        // gives IntList{}.
        if (!this.values.isEmpty()) {
            sb.append(", values=");
            sb.append(this.values);
        }
        StringBuilder replace = sb.replace(0, 2, "IntList{");
        replace.append('}');
        return replace.toString();
    }
}
