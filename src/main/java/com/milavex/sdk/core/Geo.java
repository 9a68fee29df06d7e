/*
 * Immutable message holding an optional latitude and longitude as Floats plus unknown fields,
 * encoded through FloatPairAdapter. Equality, hashing and the text form all handle a null
 * coordinate.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

/**
 * 地理位置
 */
public final class Geo extends ProtoMessage {
  private static final long serialVersionUID = 0L;
  public static final ProtoAdapter ADAPTER = new FloatPairAdapter();
  public static final Parcelable.Creator<Geo> CREATOR = ProtoMessage.newCreator(ADAPTER);

  public final Float lat;
  public final Float lon;

  public Geo(Float lat, Float lon, UnknownFieldSet unknownFields) {
    super(ADAPTER, unknownFields);
    this.lat = lat;
    this.lon = lon;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof Geo)) {
      return false;
    } else {
      var that = (Geo) other;
      // Unknown fields must match first, then lat, then lon, each checked through
      // ProtoUtils.equal.
      return !unknownFields().equals(that.unknownFields()) ? false : (
          !ProtoUtils.equal(lat, that.lat)
              ? false
              : ProtoUtils.equal(lon, that.lon));
    }
  }

  @Override
  public int hashCode() {
    int result = cachedHashCode;
    // A cached 0 marks a hash not yet computed. The result is (unknownHash * 37 + latHash) * 37 +
    // lonHash. If the unknown fields hash to 0 and both coordinates are null, the result is 0, so
    // it is recomputed on every call.
    if (result == 0) {
      result = unknownFields().hashCode() * 37;
      Float lat = this.lat;

      int lonHash = 0;
      result = (result + (lat != null ? lat.hashCode() : 0)) * 37;

      Float lon = this.lon;
      if (lon != null) {
        lonHash = lon.hashCode();
      }

      int total = result + lonHash;
      this.cachedHashCode = total;
      result = total;
    }

    return result;
  }

  @Override
  public String toString() {
    // Each present coordinate appends ", name=value", and replace turns the leading ", " into
    // "Geo{". For example, lat 1.5 and lon 2.0 give "Geo{lat=1.5, lon=2.0}", and with neither set
    // the result is "Geo{}".
    var builder = new StringBuilder();

    if (this.lat != null) {
      builder.append(", lat=").append(this.lat);
    }

    if (this.lon != null) {
      builder.append(", lon=").append(this.lon);
    }

    return builder.replace(0, 2, "Geo{").append('}').toString();
  }
}
