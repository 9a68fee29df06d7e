/*
 * Converts SdkConfigResponse values to and from protobuf bytes: a uint32 code under tag 1, an
 * error message string under tag 2, and a nested AppConfig under tag 3 that AppConfig.ADAPTER
 * reads and writes. Unrecognised tags are kept on decode and written back after the known fields.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class FeedbackAdapter extends ProtoAdapter {

    public FeedbackAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, SdkConfigResponse.class);
    }

    @Override public Object decode(ProtoReader reader) throws IOException {
        FeedbackBuilder builder = new FeedbackBuilder();
        long size = reader.beginMessage();

        // Stops when nextTag returns -1. A tag seen twice keeps its last value, and a missing tag
        // leaves the builder's default.
        for (int tag; (tag = reader.nextTag()) != -1; ) {
            switch (tag) {
                case 1:
                    builder.code = (Integer) UINT32.decode(reader);
                    break;

                case 2:
                    builder.errorMessage = (String) ProtoAdapter.STRING.decode(reader);
                    break;


                case 3:
                    // The nested message is passed whole to AppConfig's own adapter, which reads
                    // its bytes.
                    builder.config = (AppConfig) AppConfig.ADAPTER.decode(reader);
                    break;

                default: {
                    FieldEncoding fieldEncoding = reader.peekFieldEncoding();
                    Object value = fieldEncoding.rawProtoAdapter().decode(reader);
                    builder.addField(tag, fieldEncoding, value);
                }
            }
        }
        reader.endMessage(size);
        return new SdkConfigResponse(builder.code,builder.errorMessage,builder.config,builder.build());
    }

    @Override public void encode(ProtoWriter writer, Object value) {
        SdkConfigResponse tu = (SdkConfigResponse) value;
        UINT32.encodeWithTag(writer, 1, tu.code);
        ProtoAdapter.STRING.encodeWithTag(writer, 2, tu.errorMessage);
        AppConfig.ADAPTER.encodeWithTag(writer, 3, tu.config);
        writer.writeBytes(tu.unknownFields());
    }

    @Override  public int encodedSize(Object value) {
        SdkConfigResponse tu = (SdkConfigResponse) value;
        // Sums the same three fields plus the unknown bytes that encode writes. Adding a field
        // means changing decode, encode and this method together.
        return UINT32
                .encodedSizeWithTag(1, tu.code)
                + STRING
                .encodedSizeWithTag(2,tu.errorMessage)
                + AppConfig.ADAPTER
                .encodedSizeWithTag(3,tu.config)
                + tu.unknownFields().size();
    }
}
