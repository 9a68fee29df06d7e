/*
 * Reads and writes AdRequestData as a length-delimited protobuf message through the shared
 * ProtoAdapter runtime. decode fills an AdRequestBuilder tag by tag until the reader reports the
 * end, then builds the result. encode writes the same eight tags in fixed order followed by
 * unknown fields, and encodedSize sums exactly what encode writes, so the two must change
 * together.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class ConfigProtoAdapter extends ProtoAdapter {
    public ConfigProtoAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, AdRequestData.class);
    }

    @Override
    public Object decode(ProtoReader protoReader) throws IOException {
        AdRequestBuilder builder = new AdRequestBuilder();
        // beginMessage returns a token that endMessage must receive after the loop to close this
        // nested message.
        long token = protoReader.beginMessage();
        while (true) {
            // A tag of -1 marks the end of this message's fields.
            int fieldNumber = protoReader.nextTag();
            if (fieldNumber == -1) {
                break;
            }
            switch (fieldNumber) {
                case 1:
                    builder.primaryText = (String) ProtoAdapter.STRING.decode(protoReader);
                    break;
                case 2:
                    builder.secondaryText = (String) ProtoAdapter.STRING.decode(protoReader);
                    break;
                case 3:
                    builder.tertiaryText = (String) ProtoAdapter.STRING.decode(protoReader);
                    break;
                case 4:
                    builder.quaternaryText = (String) ProtoAdapter.STRING.decode(protoReader);
                    break;
                case 5:
                    // Tags 5 to 7 are repeated: each occurrence appends one string, so three
                    // occurrences of tag 5 give firstList three entries in arrival order.
                    builder.firstList.add((String) ProtoAdapter.STRING.decode(protoReader));
                    break;
                case 6:
                    builder.secondList.add((String) ProtoAdapter.STRING.decode(protoReader));
                    break;
                case 7:
                    builder.thirdList.add((String) ProtoAdapter.STRING.decode(protoReader));
                    break;
                case 8:
                    builder.trailingText = (String) ProtoAdapter.STRING.decode(protoReader);
                    break;
                default:
                    // Unknown tags are decoded with the raw adapter for their wire encoding and
                    // kept on the builder, so encode can write them back through unknownFields.
                    FieldEncoding fieldEncoding = protoReader.peekFieldEncoding();
                    builder.addField(fieldNumber, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(protoReader));
                    break;
            }
        }
        protoReader.endMessage(token);
        return builder.build();
    }

    @Override
    public void encode(ProtoWriter protoWriter, Object value) {
        AdRequestData data = (AdRequestData) value;
        // Tags 1 to 4 and 8 hold single strings, while 5 to 7 go through asRepeated so each list
        // element is written as its own tagged field.
        ProtoAdapter.STRING.encodeWithTag(protoWriter, 1, data.primaryText);
        ProtoAdapter.STRING.encodeWithTag(protoWriter, 2, data.secondaryText);
        ProtoAdapter.STRING.encodeWithTag(protoWriter, 3, data.tertiaryText);
        ProtoAdapter.STRING.encodeWithTag(protoWriter, 4, data.quaternaryText);
        ProtoAdapter.STRING.asRepeated().encodeWithTag(protoWriter, 5, data.firstList);
        ProtoAdapter.STRING.asRepeated().encodeWithTag(protoWriter, 6, data.secondList);
        ProtoAdapter.STRING.asRepeated().encodeWithTag(protoWriter, 7, data.thirdList);
        ProtoAdapter.STRING.encodeWithTag(protoWriter, 8, data.trailingText);
        // Unknown fields are appended after the known tags, preserving fields this adapter does
        // not model.
        protoWriter.writeBytes(data.unknownFields());
    }

    @Override
    public int encodedSize(Object value) {
        AdRequestData data = (AdRequestData) value;
        // Must mirror encode: every tag written there is counted here, plus the byte length of the
        // unknown fields.
        return ProtoAdapter.STRING.encodedSizeWithTag(1, data.primaryText)
                + ProtoAdapter.STRING.encodedSizeWithTag(2, data.secondaryText)
                + ProtoAdapter.STRING.encodedSizeWithTag(3, data.tertiaryText)
                + ProtoAdapter.STRING.encodedSizeWithTag(4, data.quaternaryText)
                + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(5, data.firstList)
                + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(6, data.secondList)
                + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(7, data.thirdList)
                + ProtoAdapter.STRING.encodedSizeWithTag(8, data.trailingText)
                + data.unknownFields().size();
    }
}
