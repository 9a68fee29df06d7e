/*
 * Converts ImageInfo values to and from protobuf bytes: width and height as int32 under tags 1 and
 * 2, and url as a string under tag 3. Other tags survive a round trip, because decode keeps them
 * in the builder and encode writes them back as raw bytes after the known fields.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class EventAdapter extends ProtoAdapter {
    public EventAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, ImageInfo.class);
    }

    @Override public Object decode(ProtoReader reader) throws IOException {
        EventBuilder builder = new EventBuilder();
        long size = reader.beginMessage();

        // Reads until nextTag returns -1. A repeated tag keeps its last value, and an absent tag
        // leaves the builder's default.
        for (int tag; (tag = reader.nextTag()) != -1; ) {
            switch (tag) {

                case 1:
                    builder.width = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;

                case 2:
                    builder.height = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;

                case 3:
                    builder.url = (String) ProtoAdapter.STRING.decode(reader);
                    break;

                default: {
                    FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                    Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                    builder.addField(tag, fieldEncoding, value);
                }
            }
        }
        reader.endMessage(size);
        return new ImageInfo(builder.width,builder.height,builder.url,builder.build());
    }

    @Override public void encode(ProtoWriter writer, Object obj) {
         ImageInfo tu  = (ImageInfo) obj;
         ProtoAdapter.INT32.encodeWithTag(writer, 1, tu.width);
         ProtoAdapter.INT32.encodeWithTag(writer, 2, tu.height);
         ProtoAdapter.STRING.encodeWithTag(writer, 3, tu.url);
        writer.writeBytes(tu.unknownFields());
    }

    @Override  public int encodedSize(Object obj) {
         ImageInfo tu = ( ImageInfo) obj;
        // Must match what encode writes, field for field. For example, width 300 under tag 1 takes
        // one key byte plus two varint bytes, 3 in all.
        return ProtoAdapter.INT32.encodedSizeWithTag(1, tu.width)
                +  ProtoAdapter.INT32.encodedSizeWithTag(2,tu.height)
                +  ProtoAdapter.STRING.encodedSizeWithTag(3,tu.url)
                + tu.unknownFields().size();
    }
}
