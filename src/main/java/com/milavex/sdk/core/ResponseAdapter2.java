/*
 * Encodes and decodes VideoInfo with five numbered fields. The size, write and read methods must
 * use the same tag numbers: width 1, height 2, url 3, duration 4 and cover 5. Tags 1, 2 and 4 go
 * through u_2.e, and tags 3 and 5 through u_2.m. Unknown fields are carried in b() when writing
 * and collected through the builder when reading.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.core.nj;
import com.milavex.sdk.share.proto.d_2;
import com.milavex.sdk.share.proto.u_2;
import com.milavex.sdk.share.proto.v_2;

import java.io.IOException;

final class ResponseAdapter2 extends u_2 {
    public ResponseAdapter2() {
        super(d_2.LENGTH_DELIMITED, VideoInfo.class);
    }

    @Override
    public int a(Object o) {
        VideoInfo value = (VideoInfo) o;
        // The total size must match exactly what the write method below emits, field for field,
        // including the trailing b() part.
        int size = u_2.e.a(1, value.width);

        size += u_2.e.a(2, value.height);

        size += u_2.m.a(3, value.url);

        size += u_2.e.a(4, value.duration);

        size += u_2.m.a(5, value.cover);

        size += value.b().b();
        return size;
    }

    @Override
    public void a(v_2 writer, Object o) {
        VideoInfo value = (VideoInfo) o;
        u_2.e.a(writer, 1, value.width);

        u_2.e.a(writer, 2, value.height);

        u_2.m.a(writer, 3, value.url);

        u_2.e.a(writer, 4, value.duration);

        u_2.m.a(writer, 5, value.cover);

        // The unknown fields are written after the five known tags, mirroring the last term of the
        // size computation.
        writer.a(value.b());
    }

    @Override
    public Object a(nj reader) throws IOException {
        VideoInfoBuilder builder = new VideoInfoBuilder();
        // The token from reader.b() is handed back to reader.a once the loop ends, bracketing this
        // message's fields.
        final long token = reader.b();
        // Reads tags until reader.d() returns -1. A tag may arrive in any order or repeat, and a
        // repeated tag overwrites the earlier builder value.
        for (int tag; (tag = reader.d()) != -1; ) {
            switch (tag) {
                case 1:
                    builder.width = (Integer) u_2.e.a(reader);
                    break;
                case 2:
                    builder.height = (Integer) u_2.e.a(reader);
                    break;
                case 3:
                    builder.url = (String) u_2.m.a(reader);
                    break;
                case 4:
                    builder.duration = (Integer) u_2.e.a(reader);
                    break;
                case 5:
                    builder.cover = (String) u_2.m.a(reader);
                    break;
                default:
                    // Any tag other than 1 to 5 is read with the encoding reported by reader.e()
                    // and stored through builder.a, so it ends up in builder.a() for the
                    // constructor.
                    d_2 fieldEncoding = reader.e();
                    Object value = fieldEncoding.a().a(reader);
                    builder.a(tag, fieldEncoding, value);
            }
        }
        reader.a(token);
        return new VideoInfo(
                builder.width,
                builder.height,
                builder.url,
                builder.duration,
                builder.cover,
                builder.a());
    }
}
