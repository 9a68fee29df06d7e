/*
 * Result callback that, when the response is a PointAd, sets the point's ext string to a JSON
 * object. The object holds the web view client's URL and the lower-cased scheme.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.point.PointAd;
import com.milavex.sdk.share.common.mta.PointEntitySuper;

import org.json.JSONObject;

class SchemeExtWriter implements ResultCallback {
    final MilavexWebViewClient provider;
    final String scheme;

    public SchemeExtWriter(MilavexWebViewClient provider, String scheme) {
        this.provider = provider;
        this.scheme = scheme;
    }

    @Override
    public void onResult(Object response) {
        if (response instanceof PointAd) {
            try {
                PointEntitySuper point = (PointAd) response;
                JSONObject json = new JSONObject();
                json.put("url", MilavexWebViewClient.getUrl(provider));
                json.put("scheme", this.scheme.toLowerCase());
                point.setExt_string(json.toString());
            } catch (Exception ignored) {
            }
        }
    }
}
