/*
 * Protobuf adapter for SdkConfigRequest, with string field 1 as appId and string field 2 as
 * sdkVersion. encodedSize and encode cover the same two fields in tag order and then append the
 * message's stored unknown fields, so the computed size matches the bytes written. decode reads
 * tags until the message ends and sends unrecognised tags to the builder's unknown fields. It then
 * builds the request from whatever fields it saw.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class PairMessageAdapter extends ProtoAdapter {
    public PairMessageAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, SdkConfigRequest.class);
    }

    @Override
    public int encodedSize(Object value) {
        SdkConfigRequest sdk = (SdkConfigRequest) value;
        return ProtoAdapter.STRING.encodedSizeWithTag(1, sdk.appId)
                + ProtoAdapter.STRING.encodedSizeWithTag(2, sdk.sdkVersion)
                + sdk.unknownFields().size();
    }

    @Override
    public void encode(ProtoWriter writer, Object value) {
        SdkConfigRequest sdk = (SdkConfigRequest) value;
        ProtoAdapter.STRING.encodeWithTag(writer, 1, sdk.appId);
        ProtoAdapter.STRING.encodeWithTag(writer, 2, sdk.sdkVersion);
        writer.writeBytes(sdk.unknownFields());
    }

    @Override
    public Object decode(ProtoReader reader) throws IOException {
        SdkConfigRequestBuilder builder = new SdkConfigRequestBuilder();
        // beginMessage returns a token that endMessage must get back to close this message.
        long i = reader.beginMessage();

        // The outer loop body runs once: it always returns after the inner tag loop ends.
        while (true) {
            int r;
            // nextTag returns -1 once this message's bytes are used up.
            while ((r = reader.nextTag()) != -1) {
                switch (r) {
                    case 1:
                        builder.appId = (String) ProtoAdapter.STRING.decode(reader);
                        break;
                    case 2:
                        builder.sdkVersion = (String) ProtoAdapter.STRING.decode(reader);
                        break;
                    default:
                        // Unknown tags are decoded raw by their wire encoding and kept, so they
                        // are written out again by encode.
                        FieldEncoding fc = reader.peekFieldEncoding();
                        builder.addUnknownField(r, fc, fc.rawProtoAdapter().decode(reader));
                }
            }

            reader.endMessage(i);
            return new SdkConfigRequest(builder.appId, builder.sdkVersion, builder.buildUnknownFields());
        }
    }
}
