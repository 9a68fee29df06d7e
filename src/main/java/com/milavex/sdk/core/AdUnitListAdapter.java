/*
 * Encodes and decodes the ad-unit list message in protobuf wire form. Field 1 holds repeated Bid
 * entries, and any other field is kept as an unknown field so it survives re-encoding.
 */
package com.milavex.sdk.core;

import java.io.IOException;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;
import com.milavex.sdk.share.proto.WireType;

final class AdUnitListAdapter extends ProtoAdapter {

    public AdUnitListAdapter() {
        super(WireType.LENGTH_DELIMITED, AdUnitListMessage.class);
    }

    @Override
    public AdUnitListMessage decode(ProtoReader reader) throws IOException {
        AdUnitListBuilder builder = new AdUnitListBuilder();
        // The token from beginMessage must be passed to endMessage after the loop, which closes
        // this nested message.
        long token = reader.beginMessage();
        while (true) {
            int tag = reader.nextTag();
            if (tag == -1) {
                break;
            } else if (tag != 1) {
                // The peeked encoding selects the raw adapter that consumes the unknown field's
                // bytes, so the reader stays aligned with the next tag.
                WireType oldFieldEncoding = reader.peekFieldEncoding();
                builder.addUnknownField(tag, oldFieldEncoding, oldFieldEncoding.rawProtoAdapter().decode(reader));
            } else {
                builder.bids.add(Bid.ADAPTER.decode(reader));
            }
        }
        reader.endMessage(token);
        return new AdUnitListMessage(builder.bids, builder.buildUnknownFields());
    }

    @Override
    public void encode(ProtoWriter writer, Object value) {
        AdUnitListMessage message = (AdUnitListMessage) value;
        Bid.ADAPTER.asRepeated().encodeWithTag(writer, 1, message.bids);
        writer.writeBytes(message.unknownFields());
    }

    @Override
    public int encodedSize(Object value) {
        AdUnitListMessage message = (AdUnitListMessage) value;
        // Must equal what encode writes, the bids under tag 1 plus the raw unknown bytes, or
        // enclosing length prefixes will be wrong.
        return message.unknownFields().size() + Bid.ADAPTER.asRepeated().encodedSizeWithTag(1, message.bids);
    }
}
