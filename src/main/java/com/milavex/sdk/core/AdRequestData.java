/*
 * Immutable protobuf-style message holding an app's bundle, label, name, subtitle, tag,
 * page-category and keyword lists, and store version, plus unknown fields handed to the b_2 base
 * together with ADAPTER. Equality and hashing cover the same fields and also compare b() from the
 * base. The hash is computed once and cached in the inherited field c. toString prints only the
 * strings that are non-null and the lists that are non-empty, wrapped as App{...}.
 */
package com.milavex.sdk.core;

import android.os.Parcelable;

import com.milavex.sdk.core.kd;
import com.milavex.sdk.core.v6_2;
import com.milavex.sdk.share.proto.b_2;
import com.milavex.sdk.share.proto.u_2;

import java.util.List;

public final class AdRequestData extends b_2 {
    public static final u_2 ADAPTER = new ConfigProtoAdapter();

    /**
     * Parcelable support is derived from the same ADAPTER, so parcelling uses the same encoding as
     * the adapter.
     */
    public static final Parcelable.Creator<AdRequestData> CREATOR = b_2.a(ADAPTER);

    private static final long serialVersionUID = 0L;

    public final String bundle;

    public final String label;

    public final String name;

    public final String subtitle;

    public final List<String> tags;

    public final List<String> pageCategories;

    public final List<String> keywords;

    public final String storeVersion;

    public AdRequestData(String bundle, String label, String name, String subtitle, List<String> tags, List<String> pageCategories, List<String> keywords, String storeVersion, v6_2 unknownFields) {
        super(ADAPTER, unknownFields);
        this.bundle = bundle;
        this.label = label;
        this.name = name;
        this.subtitle = subtitle;
        // Each list is passed through kd.a with its own label before storing, and equals, hashCode
        // and toString later call methods on these lists directly.
        this.tags = kd.a("", tags);
        this.pageCategories = kd.a("pagecat", pageCategories);
        this.keywords = kd.a("keywords", keywords);
        this.storeVersion = storeVersion;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof AdRequestData)) {
            return false;
        }
        AdRequestData o = (AdRequestData) other;
        // Nullable strings are compared through kd.a, while the lists are compared with
        // List.equals.
        return (b().equals(o.b()))
                && (kd.a(bundle, o.bundle))
                && (kd.a(label, o.label))
                && (kd.a(name, o.name))
                && (kd.a(subtitle, o.subtitle))
                && tags.equals(o.tags)
                && pageCategories.equals(o.pageCategories)
                && keywords.equals(o.keywords)
                && kd.a(storeVersion, o.storeVersion);
    }

    @Override
    public int hashCode() {
        // A cached value of 0 means "not yet computed", so an object whose real hash is 0
        // recomputes it on every call.
        int result = c;
        if (result == 0) {
            result = b().hashCode();
            // Each field folds in as result * 37 + fieldHash, with a null string counting as 0, in
            // the same order as the constructor arguments.
            result = result * 37 + (bundle != null ? bundle.hashCode() : 0);
            result = result * 37 + (label != null ? label.hashCode() : 0);
            result = result * 37 + (name != null ? name.hashCode() : 0);
            result = result * 37 + (subtitle != null ? subtitle.hashCode() : 0);
            result = result * 37 + tags.hashCode();
            result = result * 37 + pageCategories.hashCode();
            result = result * 37 + keywords.hashCode();
            result = result * 37 + (storeVersion != null ? storeVersion.hashCode() : 0);
            c = result;
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        if (bundle != null) {
            builder.append(", bundle=");
            builder.append(bundle);
        }
        if (label != null) {
            builder.append("");
            builder.append(label);
        }
        if (name != null) {
            builder.append(", name=");
            builder.append(name);
        }
        if (subtitle != null) {
            builder.append("");
            builder.append(subtitle);
        }
        if (!tags.isEmpty()) {
            builder.append("");
            builder.append(tags);
        }
        if (!pageCategories.isEmpty()) {
            builder.append(", pagecat=");
            builder.append(pageCategories);
        }
        if (!keywords.isEmpty()) {
            builder.append(", keywords=");
            builder.append(keywords);
        }
        if (storeVersion != null) {
            builder.append(", store_ver=");
            builder.append(storeVersion);
        }
        // The first two characters are swapped for "App{" and a closing brace is appended, so ",
        // bundle=x" becomes "App{bundle=x}". An empty builder yields "App{}", because
        // StringBuilder.replace clamps its end to the current length.
        return builder.replace(0, 2, "App{").append('}').toString();
    }
}
