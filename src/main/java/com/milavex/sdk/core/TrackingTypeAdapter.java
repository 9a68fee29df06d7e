/*
 * Converts TrackingType values to and from a length-delimited protobuf message whose fields 1, 2
 * and 3 each hold a string. decode collects the fields into a TrackingTypeBuilder and keeps any
 * unrecognized tags as unknown fields. encode writes the three strings and then replays those
 * unknown bytes. encodedSize must add up exactly what encode writes, so that an enclosing message
 * gets a correct length prefix.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class TrackingTypeAdapter extends ProtoAdapter {
    public TrackingTypeAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, TrackingType.class);
    }

    @Override
    public Object decode(ProtoReader protoReader) throws IOException {
        int tag;
        TrackingTypeBuilder builder = new TrackingTypeBuilder();
        // beginMessage returns a token that must be handed to endMessage once nextTag reports -1,
        // which marks the end of this message's bytes.
        long token = protoReader.beginMessage();
        while (true) {
            tag = protoReader.nextTag();
            if (tag != -1) {
                switch (tag) {
                    case 1:
                        builder.first = (String) ProtoAdapter.STRING.decode(protoReader);
                        break;
                    case 2:
                        builder.second = (String) ProtoAdapter.STRING.decode(protoReader);
                        break;
                    case 3:
                        builder.third = (String) ProtoAdapter.STRING.decode(protoReader);
                        break;
                    default:
                        // Tags other than 1 to 3 are read with the adapter for their wire encoding
                        // and stored in the builder, so a round trip through encode keeps them.
                        FieldEncoding fieldEncoding = protoReader.peekFieldEncoding();
                        builder.addField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(protoReader));
                        break;
                }
            } else {
                protoReader.endMessage(token);
                return new TrackingType(builder.first, builder.second, builder.third, builder.build());
            }
        }
    }

    @Override
    public void encode(ProtoWriter wireOutput, Object value) {
        TrackingType type = (TrackingType) value;
        ProtoAdapter.STRING.encodeWithTag(wireOutput, 1, type.first);
        ProtoAdapter.STRING.encodeWithTag(wireOutput, 2, type.second);
        ProtoAdapter.STRING.encodeWithTag(wireOutput, 3, type.third);
        wireOutput.writeBytes(type.unknownFields());
    }

    @Override
    public int encodedSize(Object value) {
        TrackingType type = (TrackingType) value;
        return ProtoAdapter.STRING.encodedSizeWithTag(1, type.first) + ProtoAdapter.STRING.encodedSizeWithTag(2, type.second) + ProtoAdapter.STRING.encodedSizeWithTag(3, type.third) + type.unknownFields().size();
    }
}
