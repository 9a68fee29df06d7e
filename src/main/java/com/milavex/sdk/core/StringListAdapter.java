/*
 * Protobuf adapter for a list of strings: each field 1 carries one string, and other fields are
 * kept as unknown fields and written back after the strings.
 */
package com.milavex.sdk.core;

import java.io.IOException;

import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;
import com.milavex.sdk.share.proto.WireType;

final class StringListAdapter extends ProtoAdapter {

    public StringListAdapter() {
        super(WireType.LENGTH_DELIMITED, StringList.class);
    }

    @Override
    public StringList decode(ProtoReader reader) throws IOException {
        StringListBuilder builder = new StringListBuilder();
        long token = reader.beginMessage();
        while (true) {
            int nextTag = reader.nextTag();//获取下一个tag
            if (nextTag == -1) {
                break;
            } else if (nextTag != 1) {
                WireType oldFieldEncoding = reader.peekFieldEncoding();
                // Unknown fields are read with the raw adapter of their peeked encoding, so their
                // bytes are kept and the reader stays on the next tag.
                builder.addUnknownField(nextTag, oldFieldEncoding, oldFieldEncoding.rawProtoAdapter().decode(reader));
            } else {
                builder.values.add(ProtoAdapter.STRING.decode(reader));
            }
        }
        reader.endMessage(token);
        return new StringList(builder.values, builder.buildUnknownFields());
    }

    @Override
    public void encode(ProtoWriter writer, Object value) {
        StringList list = (StringList) value;
        ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, list.values);
        writer.writeBytes(list.unknownFields());
    }

    @Override
    public int encodedSize(Object value) {
        StringList list = (StringList) value;
        // Must match encode exactly, the tagged strings plus the unknown bytes, or enclosing
        // length prefixes will be wrong.
        return list.unknownFields().size() + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, list.values);
    }
}
