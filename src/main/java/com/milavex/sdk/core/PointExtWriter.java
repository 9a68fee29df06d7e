/*
 * Builds an ext map for a point from the AdDataSource session and writes it into a PointAd result
 * as a JSON string. The session's fillParams fills the map first. Interstitial or reward ad units
 * then add their delay, pricing and total values, and common params are added last unless the
 * session skips them.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.models.point.PointAd;

import java.util.HashMap;

import org.json.JSONObject;

class PointExtWriter implements ResultCallback {
  final AdDataSource session;

  public PointExtWriter(AdDataSource session) {
    this.session = session;
  }

  @Override
  public void apply(Object result) {
    // Any exception anywhere below is swallowed.
    try {
      HashMap extMap = new HashMap<>();
      this.session.fillParams(
          extMap, this.session.params
      );
      if (this.session.adUnit != null && (
          this.session.adUnit.interType() || this.session.adUnit.rewardType()
      )) {
        extMap.put("skip_d", this.session.adUnit.delayFlag);
        extMap.put("price_t", this.session.adUnit.calcType);
        extMap.put(
            "total",
            this.session.adUnit.total
        );
        extMap.put("rTotal", this.session.adUnit.realTotal);
        MilavexAdUnit adUnit = this.session.adUnit;
        // rPrice is added only when interValue exceeds the unit's price. For example, interValue 5
        // and price 3 put rPrice 3; equal values leave it out.
        if (adUnit.interValue > adUnit.getPrice()) {
          extMap.put("rPrice", this.session.adUnit.getPrice());
        }
      }

      // An empty map writes nothing. Common params are added only after this check, so they can
      // never be the only content of an ext string. Results of other types are ignored.
      if (result instanceof PointAd && !extMap.isEmpty()) {
        if (!this.session.skipCommonParams()) {
          AdConfigUtils.addCommonParams(extMap);
        }

        ((PointAd) result).setExt_string(((JSONObject) new JSONObject(extMap)).toString());
      }
    } catch (Exception e) {
    }

  }
}
