/*
 * Converts AdConfigItem messages to and from protobuf wire format, with field numbers 1 to 13
 * mapped to the builder's fields. decode reads tagged fields until the reader reports the end,
 * fills an AdConfigItem.Builder, and builds the item. encode writes each field under its tag and
 * then appends the preserved unknown fields. encodedSize adds up the same fields with the same
 * tags, so it must change together with encode.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;
import java.util.Map;

final class ConfigMessageAdapter extends ProtoAdapter {
    /**
     * Adapter for the string-keyed settings map at tag 13. It is built once per adapter instance
     * and reused by decode, encode and encodedSize.
     */
    private final ProtoAdapter mapAdapter;

    public ConfigMessageAdapter() {
        super(FieldEncoding.LENGTH_DELIMITED, AdConfigItem.class);
        this.mapAdapter =
                ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, AdSettingValue.ADAPTER);
    }

    @Override
    public Object decode(ProtoReader reader) throws IOException {
        AdConfigItem.Builder builder = new AdConfigItem.Builder();
        // beginMessage and endMessage bracket the field loop, and the token returned here is
        // handed back unchanged after the loop.
        long token = reader.beginMessage();
        while (true) {
            int tag = reader.nextTag();
            // nextTag returns -1 once the message's fields are used up, which ends the loop.
            if (tag == -1) break;
            switch (tag) {
                case 1:
                    // For singular fields the builder field is simply reassigned, so if a tag
                    // occurs twice the last value wins.
                    builder.type = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;
                case 2:
                    builder.enabled = (Boolean) ProtoAdapter.BOOL.decode(reader);
                    break;
                case 3:
                    builder.width = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;
                case 4:
                    builder.height = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;
                case 5:
                    builder.timeout = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;
                case 6:
                    builder.priority = (Integer) ProtoAdapter.INT32.decode(reader);
                    break;
                case 7:
                    // Tag 7 is repeated: each decoded value is appended to ids, so duplicates are
                    // kept in the order they arrive.
                    builder.ids.add((Integer) ProtoAdapter.INT32.decode(reader));
                    break;
                case 8:
                    builder.flag = (Boolean) ProtoAdapter.BOOL.decode(reader);
                    break;
                case 9:
                    builder.urlConfig = (UrlConfig) UrlConfig.ADAPTER.decode(reader);
                    break;
                case 10:
                    builder.rvConfig = (RvConfig) RvConfig.ADAPTER.decode(reader);
                    break;
                case 11:
                    builder.splashConfig = (SplashConfig) SplashConfig.ADAPTER.decode(reader);
                    break;
                case 12:
                    builder.nativeConfig = (NativeConfig) NativeConfig.ADAPTER.decode(reader);
                    break;
                case 13:
                    // putAll merges the decoded map into settings, and a key seen again overwrites
                    // its earlier value.
                    builder.settings.putAll((Map) this.mapAdapter.decode(reader));
                    break;
                default:
                    // Unrecognised tags are decoded with the adapter for their wire encoding and
                    // kept as unknown fields, so they are written out again by encode.
                    FieldEncoding fieldEncoding = reader.readFieldEncoding();
                    builder.addUnknownField(tag, fieldEncoding, fieldEncoding.adapter().decode(reader));
                    break;
            }
        }
        reader.endMessage(token);
        return builder.build();
    }

    @Override
    public void encode(ProtoWriter writer, Object obj) {
        AdConfigItem configItem = (AdConfigItem) obj;
        ProtoAdapter.INT32.encodeWithTag(writer, 1, configItem.type);
        ProtoAdapter.BOOL.encodeWithTag(writer, 2, configItem.enabled);
        ProtoAdapter.INT32.encodeWithTag(writer, 3, configItem.width);
        ProtoAdapter.INT32.encodeWithTag(writer, 4, configItem.height);
        ProtoAdapter.INT32.encodeWithTag(writer, 5, configItem.timeout);
        ProtoAdapter.INT32.encodeWithTag(writer, 6, configItem.priority);
        // asRepeated writes each element of ids under tag 7.
        ProtoAdapter.INT32.asRepeated().encodeWithTag(writer, 7, configItem.ids);
        ProtoAdapter.BOOL.encodeWithTag(writer, 8, configItem.flag);
        UrlConfig.ADAPTER.encodeWithTag(writer, 9, configItem.urlConfig);
        RvConfig.ADAPTER.encodeWithTag(writer, 10, configItem.rvConfig);
        SplashConfig.ADAPTER.encodeWithTag(writer, 11, configItem.splashConfig);
        NativeConfig.ADAPTER.encodeWithTag(writer, 12, configItem.nativeConfig);
        this.mapAdapter.encodeWithTag(writer, 13, configItem.settings);
        // Unknown fields captured during decode are written back after the known fields.
        writer.writeBytes(configItem.unknownFields());
    }

    @Override
    public int encodedSize(Object obj) {
        AdConfigItem configItem = (AdConfigItem) obj;
        // Adds each field's tagged size plus the raw unknown-field bytes. It must list the same
        // fields and tags as encode.
        return ProtoAdapter.INT32.encodedSizeWithTag(1,
                configItem.type) + ProtoAdapter.BOOL.encodedSizeWithTag(2,
                configItem.enabled) + ProtoAdapter.INT32.encodedSizeWithTag(3,
                configItem.width) + ProtoAdapter.INT32.encodedSizeWithTag(4,
                configItem.height) + ProtoAdapter.INT32.encodedSizeWithTag(5,
                configItem.timeout) + ProtoAdapter.INT32.encodedSizeWithTag(6,
                configItem.priority) + ProtoAdapter.INT32.asRepeated().encodedSizeWithTag(7,
                configItem.ids) + ProtoAdapter.BOOL.encodedSizeWithTag(8,
                configItem.flag) + UrlConfig.ADAPTER.encodedSizeWithTag(9,
                configItem.urlConfig) + RvConfig.ADAPTER.encodedSizeWithTag(10,
                configItem.rvConfig) + SplashConfig.ADAPTER.encodedSizeWithTag(11,
                configItem.splashConfig) + NativeConfig.ADAPTER.encodedSizeWithTag(12,
                configItem.nativeConfig) + this.mapAdapter.encodedSizeWithTag(13,
                configItem.settings) + configItem.unknownFields().size();
    }
}
