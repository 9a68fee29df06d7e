/*
 * Writes its map, converted to a JSON object string, as the ext string of a PointAd result; any
 * other result is ignored.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.point.PointAd;

import java.util.Map;

import org.json.JSONObject;

class ExtMapWriter implements ResultCallback {
  final Map params;

  public ExtMapWriter(Map params) {
    this.params = params;
  }

  @Override
  public void apply(Object result) {
    if (result instanceof PointAd) {
      // Any exception from building the JSON or setting it is swallowed.
      try {
        ((PointAd)result).setExt_string(((JSONObject)new JSONObject(this.params)).toString());
      } catch (Exception e) {
      }
    }

  }
}
