/*
 * For a PointAd result, builds a JSON object holding fixed markers and the ad's info, stores it as
 * the point's ext string and sets the price when it is positive; any other result type is ignored.
 */
package com.milavex.sdk.core;

import com.milavex.sdk.base.models.point.PointAd;

import org.json.JSONObject;

/** Add GDT price and ad data to PointAd ExtString / price. */
class GdtPriceCallback implements ResultCallback {

    final AdReportData ad;
    final double price;

    public GdtPriceCallback(AdReportData ad, double price) {
        this.ad = ad;
        this.price = price;
    }

    @Override
    public void onResult(Object result) {
        if (!(result instanceof PointAd)) {
            return;
        }
        // Any JSON or setter failure is swallowed, which can leave the point unchanged or only
        // partly updated.
        try {
            JSONObject extJson = new JSONObject();
            extJson.put("adv", "gdt");
            extJson.put("isMultiple", "1");
            AdReporter.putAdInfo(extJson, ad);
            // A price of zero or less is left out of both the JSON and the point's price.
            if (price > 0) {
                extJson.put("adv_price", price);
            }
            ((PointAd) result).setExt_string(extJson.toString());
            // The price is truncated to an int, so 12.9 is stored as "12".
            if (price > 0) {
                ((PointAd) result).setPrice(String.valueOf((int) price));
            }
        } catch (Exception e) {
            // Do nothing
        }
    }
}
