/*
 * Serializes and parses the bid request message in protobuf wire format, one field per tag from 1
 * to 9. encodedSize and encode walk the same fields in the same tag order, so the reported size
 * matches the bytes written. decode reads tags until the message ends and fills a builder. Tags it
 * does not recognize are kept as unknown fields and written back after the known ones, so they
 * survive a decode and encode round trip.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.share.proto.FieldEncoding;
import com.milavex.sdk.share.proto.ProtoAdapter;
import com.milavex.sdk.share.proto.ProtoWriter;

import java.io.IOException;

final class AdDataProtoAdapter extends ProtoAdapter {
   public AdDataProtoAdapter() {
      // Registering as length-delimited means a nested copy of this message is prefixed by its
      // byte length, which encodedSize must supply correctly.
      super(FieldEncoding.LENGTH_DELIMITED, BidRequest.class);
   }

   @Override
   public int encodedSize(Object o) {
      BidRequest value = (BidRequest) o;
      // Sums each field's tag-plus-value size and the raw unknown-field bytes; a field added to
      // encode must also be added here, or length prefixes will disagree with the written bytes.
      return AppInfo.ADAPTER.encodedSizeWithTag(1, value.app) + AdFieldType.ADAPTER.encodedSizeWithTag(2, value.device) + ProtoAdapter.STRING.encodedSizeWithTag(3, value.id) + AdData.ADAPTER.asRepeated().encodedSizeWithTag(4, value.imp) + TrackingType.ADAPTER.encodedSizeWithTag(5, value.user) + ProtoAdapter.STRING.encodedSizeWithTag(6, value.token) + ProtoAdapter.STRING.encodedSizeWithTag(7, value.currentHash) + ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(8, value.sHashList) + ProtoAdapter.STRING.encodedSizeWithTag(9, value.sVersion) + value.unknownFields().size();
   }

   @Override
   public void encode(ProtoWriter writer, Object o) {
      BidRequest value = (BidRequest) o;
      AppInfo.ADAPTER.encodeWithTag(writer, 1, value.app);
      AdFieldType.ADAPTER.encodeWithTag(writer, 2, value.device);
      ProtoAdapter.STRING.encodeWithTag(writer, 3, value.id);
      AdData.ADAPTER.asRepeated().encodeWithTag(writer, 4, value.imp);
      TrackingType.ADAPTER.encodeWithTag(writer, 5, value.user);
      ProtoAdapter.STRING.encodeWithTag(writer, 6, value.token);
      ProtoAdapter.STRING.encodeWithTag(writer, 7, value.currentHash);
      ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 8, value.sHashList);
      ProtoAdapter.STRING.encodeWithTag(writer, 9, value.sVersion);
      writer.writeBytes(value.unknownFields());
   }

   @Override
   public Object decode(ProtoReader reader) throws IOException {
      AdDataBuilder builder = new AdDataBuilder();
      // The token from beginMessage must be handed back to endMessage once nextTag reports -1,
      // which marks the end of this message.
      long token = reader.beginMessage();

      while(true) {
         int tag = reader.nextTag();
         if (tag == -1) {
            reader.endMessage(token);
            return builder.build();
         }

         switch(tag) {
         case 1:
            builder.app = (AppInfo)AppInfo.ADAPTER.decode(reader);
            break;
         case 2:
            builder.device = (AdFieldType)AdFieldType.ADAPTER.decode(reader);
            break;
         case 3:
            builder.id = (String)STRING.decode(reader);
            break;
         case 4:
            // Repeated fields 4 and 8 append one element per occurrence, while singular fields
            // keep the last value read.
            builder.imp.add((AdData)AdData.ADAPTER.decode(reader));
            break;
         case 5:
            builder.user = (TrackingType)TrackingType.ADAPTER.decode(reader);
            break;
         case 6:
            builder.token = (String)STRING.decode(reader);
            break;
         case 7:
            builder.currentHash = (String)STRING.decode(reader);
            break;
         case 8:
            builder.sHashList.add((String)STRING.decode(reader));
            break;
         case 9:
            builder.sVersion = (String)STRING.decode(reader);
            break;
         default:
            FieldEncoding fieldEncoding = reader.peekFieldEncoding();
            builder.addUnknownField(tag, fieldEncoding, fieldEncoding.rawProtoAdapter().decode(reader));
         }
      }
   }
}
