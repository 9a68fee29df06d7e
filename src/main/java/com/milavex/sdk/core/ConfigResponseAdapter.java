/*
 * Encodes and decodes AdRequestInfo as a length-delimited protobuf message with three fields: tag
 * 1 is an int32, tag 2 an int64 and tag 3 a string. Decoding fills a builder until the reader
 * reports no more tags and keeps unrecognised tags as unknown fields. Encoding writes the same
 * three tags and then the kept unknown bytes, and encodedSize adds up exactly what write emits.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;
import com.milavex.sdk.share.proto.WireType;

import java.io.IOException;

final class ConfigResponseAdapter extends ProtoAdapter {
    public ConfigResponseAdapter() {
        super(WireType.LENGTH_DELIMITED, AdRequestInfo.class);
    }

    @Override public AdRequestInfo read(ProtoReader reader) throws IOException {
        BidItemBuilder message = new BidItemBuilder();
        // The token from beginMessage must be passed back to endMessage after the loop so the
        // reader can close this message's bounds.
        long token = reader.beginMessage();
        while (true) {
            int tag = reader.nextTag();
            // -1 marks the end of the current message.
            if (tag == -1) break;
            switch (tag) {
                case 1: message.intValue = (Integer) ProtoAdapter.INT32.read(reader); break;
                case 2: message.longValue = (Long) ProtoAdapter.INT64.read(reader); break;
                case 3: message.stringValue = (String) ProtoAdapter.STRING.read(reader); break;
                // Each unrecognised tag is read with the adapter for its wire type and kept, so a
                // later write emits it again instead of dropping it.
                default: {
                    WireType wireType = reader.peekWireType();
                    message.addUnknownField(tag, wireType, wireType.adapter().read(reader));
                }
            }
        }
        reader.endMessage(token);
        Integer intValue = message.intValue;
        Long longValue = message.longValue;
        String stringValue = message.stringValue;


        return new AdRequestInfo(intValue, longValue, stringValue, message.buildUnknownFields());
    }

    @Override public void write(ProtoWriter writer, Object value) {
        AdRequestInfo info = (AdRequestInfo) value;
        ProtoAdapter.INT32.writeWithTag(writer, 1, info.intValue);
        ProtoAdapter.INT64.writeWithTag(writer, 2, info.longValue);
        ProtoAdapter.STRING.writeWithTag(writer, 3, info.stringValue);

        // Unknown fields go after the known tags, and encodedSize counts their byte size, so write
        // and encodedSize must change together.
        writer.writeBytes(info.unknownFields());
    }

    @Override public int encodedSize(Object value) {
        AdRequestInfo info = (AdRequestInfo) value;
        return ProtoAdapter.INT32.encodedSizeWithTag(1, info.intValue) + ProtoAdapter.INT64.encodedSizeWithTag(2, info.longValue) + ProtoAdapter.STRING.encodedSizeWithTag(3, info.stringValue) + info.unknownFields().size();
    }


}
