/*
 * Converts Geo messages, a pair of latitude and longitude floats, to and from protobuf wire
 * format. decode fills a GeoBuilder from tag 1 as lat and tag 2 as lon, keeps any other tag as an
 * unknown field, and builds a Geo from the result. encode and encodedSize handle the same two tags
 * plus the unknown-field bytes.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class FloatPairAdapter extends ProtoAdapter {
    public FloatPairAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, Geo.class);
    }

    @Override
    public Object decode(ProtoReader reader) throws IOException {
        GeoBuilder builder = new GeoBuilder();
        long token = reader.beginMessage();

        while (true) {
            int tag = reader.nextTag();
            if (tag == -1) {
                break;
            }
            // Tag 1 sets lat and tag 2 sets lon. Any other tag is decoded by its wire encoding and
            // stored as unknown. An absent tag leaves that builder field unset, and a repeated tag
            // keeps its last value.
            if (tag != 1) {
                if (tag != 2) {
                    FieldEncoding fieldEncoding = reader.readFieldEncoding();
                    builder.addUnknownField(tag, fieldEncoding, fieldEncoding.adapter().decode(reader));
                } else {
                    builder.lon = (Float) ProtoAdapter.FLOAT.decode(reader);
                }
            } else {
                builder.lat = (Float) ProtoAdapter.FLOAT.decode(reader);
            }
        }
        reader.endMessage(token);
        return new Geo(builder.lat, builder.lon, builder.buildUnknownFields());
    }

    @Override
    public void encode(ProtoWriter protoWriter, Object obj) {
        Geo value = (Geo) obj;
        ProtoAdapter.FLOAT.encodeWithTag(protoWriter, 1, value.lat);
        ProtoAdapter.FLOAT.encodeWithTag(protoWriter, 2, value.lon);
        protoWriter.writeBytes(value.unknownFields());
    }

    @Override // com.milavex.sdk.share.proto.ProtoAdapter
    public int encodedSize(Object protoWriter) {
        Geo value = (Geo) protoWriter;
        // Sums the same tags that encode writes, so the size matches the bytes produced.
        return ProtoAdapter.FLOAT.encodedSizeWithTag(1, value.lat) + ProtoAdapter.FLOAT.encodedSizeWithTag(2, value.lon) + value.unknownFields().size();
    }
}
