/*
 * Immutable bid request message holding ad type, code id, load id and a list of bids, serialized
 * through the shared AdBidRequestAdapter. Equality and hashing cover every field plus the unknown
 * fields.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoMessage;

import java.util.List;

public final class AdBidRequest extends ProtoMessage {
  public static final ProtoAdapter ADAPTER = new AdBidRequestAdapter();
  
  private static final long serialVersionUID = 0L;
  
  public final List bids;
  
  public final Long codeId;
  
  public final Integer adType;
  
  public final String loadId;
  
  public AdBidRequest(Integer adType, Long codeId, String loadId, List bids, UnknownFieldSet unknownFields) {
    super(ADAPTER, unknownFields);
    this.adType = adType;
    this.codeId = codeId;
    this.loadId = loadId;
    // The bids list is copied into an immutable list, so later changes to the caller's list do not
    // reach this message.
    this.bids = ProtoUtils.immutableCopyOf("bids", bids);
  }
  
  public boolean equals(Object o) {
    if (o == this)
      return true; 
    if (!(o instanceof AdBidRequest))
      return false; 
    AdBidRequest other = (AdBidRequest)o;
    // Nullable fields are compared with safeEquals, so two nulls match; bids is never null after
    // construction and uses plain equals.
    return (unknownFields().equals(other.unknownFields()) && 
      ProtoUtils.safeEquals(this.adType, other.adType) && 
      ProtoUtils.safeEquals(this.codeId, other.codeId) && 
      ProtoUtils.safeEquals(this.loadId, other.loadId) && this.bids
      .equals(other.bids));
  }
  
  public int hashCode() {
    // The hash is cached, with 0 meaning not yet computed; a real hash of 0 is recomputed on every
    // call.
    int result = this.cachedHashCode;
    if (result == 0) {
      result = ((unknownFields().hashCode() * 37 + ((this.adType != null) ? this.adType.hashCode() : 0)) * 37 + ((this.codeId != null) ? this.codeId.hashCode() : 0)) * 37 + ((this.loadId != null) ? this.loadId.hashCode() : 0);
      result = result * 37 + this.bids.hashCode();
      this.cachedHashCode = result;
    } 
    return result;
  }
  
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (this.adType != null) {
      builder.append(", adtype=");
      builder.append(this.adType);
    } 
    if (this.codeId != null) {
      builder.append(", codeid=");
      builder.append(this.codeId);
    } 
    if (this.loadId != null) {
      builder.append(", loadid=");
      builder.append(this.loadId);
    } 
    if (!this.bids.isEmpty()) {
      builder.append(", bids=");
      builder.append(this.bids);
    } 
    // Each present field is written with a leading ", ", and the first two characters are then
    // replaced by the class name. For example, adType 3 and codeId 5 give ", adtype=3, codeid=5",
    // which becomes "AdBidRequest{adtype=3, codeid=5}". With nothing set the result is
    // "AdBidRequest{}".
    return builder.replace(0, 2, "AdBidRequest{").append('}').toString();
  }
}
