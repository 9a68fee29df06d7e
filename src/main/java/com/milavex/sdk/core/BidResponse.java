/*
 * Immutable bid response message holding an id, a bid id, the seat bids and three integer codes,
 * each of which may be null, plus any unknown fields, all encoded through BidResponseAdapter.
 * equals, hashCode and toString all handle a null field without failing.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

/**
 * 出价响应
 */
public final class BidResponse extends ProtoMessage {
  private static final long serialVersionUID = 0L;
  public static final ProtoAdapter ADAPTER = new BidResponseAdapter();
  public static final Parcelable.Creator<BidResponse> CREATOR = ProtoMessage.newCreator(ADAPTER);
  public final String id;
  public final String bidId;
  public final AdUnitListMessage seatBids;
  public final Integer code;
  public final Integer noBidReason;
  public final Integer noBidTime;

  public BidResponse(String id, String bidId, AdUnitListMessage seatBids, Integer code, Integer noBidReason, Integer noBidTime, UnknownFieldSet unknownFields) {
    super(ADAPTER, unknownFields);
    this.id = id;
    this.bidId = bidId;
    this.seatBids = seatBids;
    this.code = code;
    this.noBidReason = noBidReason;
    this.noBidTime = noBidTime;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof BidResponse that)) {
      return false;
    } else {
      // Unknown fields are compared first, then id, bidId, seatBids, code, noBidReason and
      // noBidTime in that order, each through ProtoUtils.equal. The first mismatch returns false.
      return !this.unknownFields().equals(that.unknownFields())
          ? false
          : (
              !ProtoUtils.equal(this.id, that.id)
                  ? false
                  : (
                      !ProtoUtils.equal(this.bidId, that.bidId)
                          ? false
                          : (
                              !ProtoUtils.equal(this.seatBids, that.seatBids)
                                  ? false
                                  : (
                                      !ProtoUtils.equal(this.code, that.code)
                                          ? false
                                          : (
                                              !ProtoUtils.equal(this.noBidReason, that.noBidReason)
                                                  ? false
                                                  : ProtoUtils.equal(this.noBidTime, that.noBidTime)
                                          )
                                  )
                          )
                  )
          );
    }
  }

  @Override
  public int hashCode() {
    // A cached value of 0 means the hash has not been computed yet. A message whose hash comes out
    // as 0 is therefore recomputed on each call, giving the same result every time.
    int result = this.cachedHashCode;
    if (result == 0) {
      // Each step adds one field's hash (0 when null) and then multiplies by 37, except the last
      // field, which is only added. Overflow wraps, as int arithmetic does.
      result = this.unknownFields().hashCode() * 37;
      result = (result + (this.id != null ? this.id.hashCode() : 0)) * 37;
      result = (result + (this.bidId != null ? this.bidId.hashCode() : 0)) * 37;
      result = (result + (this.seatBids != null ? this.seatBids.hashCode() : 0)) * 37;
      result = (result + (this.code != null ? this.code.hashCode() : 0)) * 37;
      result = (result + (this.noBidReason != null ? this.noBidReason.hashCode() : 0)) * 37;
      result = result + (this.noBidTime != null ? this.noBidTime.hashCode() : 0);
      this.cachedHashCode = result;
    }

    return result;
  }

  @Override
  public String toString() {
    // Every present field is appended with a leading ", ", and the final replace swaps the first
    // two characters for the prefix. With only code 0 set, ", code=0" becomes
    // "BidResponse{code=0}". With no fields set, the empty builder gives "BidResponse{}". Four
    // labels differ from their field names: bidid, seatbid, nbs and nbt.
    StringBuilder builder = new StringBuilder();
    if (this.id != null) {
      builder.append(", id=").append(this.id);
    }

    if (this.bidId != null) {
      builder.append(", bidid=").append(this.bidId);
    }

    if (this.seatBids != null) {
      builder.append(", seatbid=").append(this.seatBids);
    }

    if (this.code != null) {
      builder.append(", code=").append(this.code);
    }

    if (this.noBidReason != null) {
      builder.append(", nbs=").append(this.noBidReason);
    }

    if (this.noBidTime != null) {
      builder.append(", nbt=").append(this.noBidTime);
    }

    return builder.replace(0, 2, "BidResponse{").append('}').toString();
  }
}
