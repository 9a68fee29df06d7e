/*
 * Length-delimited proto adapter for ConfigDetail, with seven fields: booleans on tags 1, 3, 5, 6
 * and 7, and int32 values on tags 2 and 4. encodedSize and encode walk the same fields with the
 * same tags and adapters, so the size they compute matches the bytes written. decode reads tags
 * into a ConfigDetail.Builder until the reader reports the end, and keeps any tag it does not know
 * as an unknown field. Because encode writes those fields back out, unknown fields survive a
 * decode followed by an encode.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class ConfigMessageAdapter2 extends ProtoAdapter {
	public ConfigMessageAdapter2() {
		super(FieldEncoding.LENGTH_DELIMITED, ConfigDetail.class);
	}

	@Override // com.milavex.sdk.share.proto.ProtoAdapter
	public int encodedSize(Object value) {
		ConfigDetail configValue = (ConfigDetail) value;
		// The result is the size of each tagged field plus the raw byte size of the kept unknown
		// fields. A new field must be added here and in encode with the same tag and adapter.
		return ProtoAdapter.BOOL.encodedSizeWithTag(1, configValue.firstFlag) + ProtoAdapter.INT32.encodedSizeWithTag(2, configValue.firstValue) + ProtoAdapter.BOOL.encodedSizeWithTag(3, configValue.secondFlag) + ProtoAdapter.INT32.encodedSizeWithTag(4, configValue.secondValue) + ProtoAdapter.BOOL.encodedSizeWithTag(5, configValue.thirdFlag) + ProtoAdapter.BOOL.encodedSizeWithTag(6, configValue.fourthFlag) + ProtoAdapter.BOOL.encodedSizeWithTag(7, configValue.fifthFlag) + configValue.unknownFields().size();
	}

	@Override // com.milavex.sdk.share.proto.ProtoAdapter
	public Object decode(ProtoReader reader) throws IOException {
		ConfigDetail.Builder builder = new ConfigDetail.Builder();
		long token = reader.beginMessage();
		while (true) {
			int nextTag = reader.nextTag();
			// A tag of -1 marks the end of this message. endMessage is given the token from
			// beginMessage before the builder builds the result.
			if (nextTag == -1) {
				reader.endMessage(token);
				return builder.build();
			}
			switch (nextTag) {
				case 1:
					// If a tag repeats, each case overwrites the builder field, so the last value
					// read wins.
					builder.firstFlag = (Boolean) ProtoAdapter.BOOL.decode(reader);
					break;
				case 2:
					builder.firstValue = (Integer) ProtoAdapter.INT32.decode(reader);
					break;
				case 3:
					builder.secondFlag = (Boolean) ProtoAdapter.BOOL.decode(reader);
					break;
				case 4:
					builder.secondValue = (Integer) ProtoAdapter.INT32.decode(reader);
					break;
				case 5:
					builder.thirdFlag = (Boolean) ProtoAdapter.BOOL.decode(reader);
					break;
				case 6:
					builder.fourthFlag = (Boolean) ProtoAdapter.BOOL.decode(reader);
					break;
				case 7:
					builder.fifthFlag = (Boolean) ProtoAdapter.BOOL.decode(reader);
					break;
				default:
					// For an unrecognised tag, its wire encoding is peeked and the raw adapter for
					// that encoding consumes the value. This keeps the reader aligned and saves
					// the value on the builder.
					FieldEncoding fieldEncoding = reader.peekFieldEncoding();
					builder.addUnknownField(nextTag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
					break;
			}
		}
	}

	@Override // com.milavex.sdk.share.proto.ProtoAdapter
	public void encode(ProtoWriter writer, Object value) {
		ConfigDetail configValue = (ConfigDetail) value;
		ProtoAdapter.BOOL.encodeWithTag(writer, 1, configValue.firstFlag);
		ProtoAdapter.INT32.encodeWithTag(writer, 2, configValue.firstValue);
		ProtoAdapter.BOOL.encodeWithTag(writer, 3, configValue.secondFlag);
		ProtoAdapter.INT32.encodeWithTag(writer, 4, configValue.secondValue);
		ProtoAdapter.BOOL.encodeWithTag(writer, 5, configValue.thirdFlag);
		ProtoAdapter.BOOL.encodeWithTag(writer, 6, configValue.fourthFlag);
		ProtoAdapter.BOOL.encodeWithTag(writer, 7, configValue.fifthFlag);
		// Unknown fields are written after the known ones, which matches the unknownFields size
		// added in encodedSize.
		writer.writeBytes(configValue.unknownFields());
	}
}
