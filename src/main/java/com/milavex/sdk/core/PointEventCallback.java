/*
 * Fills in a PointAd report when a result arrives. It builds a JSON extension string from the
 * request, price, rate and extras, and copies click type, a close-click flag and the bid price
 * onto the point. The action string decides which fields are set, with "click", "show" and "showm"
 * handled specially. Results of any other type are ignored.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.models.point.PointAd;

import java.util.Map;

import org.json.JSONObject;

class PointEventCallback implements ResultCallback {
    final int rate;
    final Map extras;
    final double price;
    final int bidPrice;
    final MilavexAdUnit adUnit;
    final boolean sdkBid;
    final String action;
    final AdReportData adRequest;

    public PointEventCallback(AdReportData adRequest, String action, double price, int rate, boolean sdkBid, Map extras, MilavexAdUnit adUnit, int bidPrice) {
        this.adRequest = adRequest;
        this.action = action;
        this.price = price;
        this.rate = rate;
        this.sdkBid = sdkBid;
        this.extras = extras;
        this.adUnit = adUnit;
        this.bidPrice = bidPrice;
    }

    @Override
    public void onResult(Object result) {
        if (result instanceof PointAd) {
            // An exception stops the update part way and is swallowed, so the point keeps whatever
            // was set before it.
            try {
                JSONObject json = new JSONObject();
                json.put("isMultiple", "1");
                AdReportUtil.putAdInfo(json, this.adRequest);
                // When isActionType accepts the action, the source and price go onto the point
                // itself. Otherwise they go into the JSON as adv and adv_price.
                if (AdReportUtil.isActionType(this.action)) {
                    PointAd point = (PointAd) result;
                    String str = "";
                    if (!TextUtils.isEmpty("gdt")) {
                        str = "gdt";
                    }
                    point.setAdvid(str);
                    point.setThird_price(this.price);
                } else {
                    json.put("adv", "gdt");
                    json.put("adv_price", this.price);
                }
                json.put("adv_price_rate", this.rate);
                // Writes 1 when sdkBid is false and 0 when it is true.
                json.put("sdkbid", this.sdkBid ^ true ? 1 : 0);
                PointAd point2 = (PointAd) result;
                if (this.extras != null && !this.extras.isEmpty()) {
                    // "uclicktype" takes precedence, and "uclick_t" is read only when it is
                    // absent. An empty value leaves userClickType unchanged.
                    Object obj = this.extras.get("uclicktype");
                    if (obj == null) {
                        obj = this.extras.get("uclick_t");
                    }
                    if (obj != null && !TextUtils.isEmpty(String.valueOf(obj))) {
                        point2.userClickType = String.valueOf(obj);
                    }
                }
                if ("click".equals(this.action) && AdReportUtil.isUclickType(this.extras) && !AdReportUtil.isMistakeRecorded(this.extras)) {
                    MistakeClickHelper.recordMistakeClick("Source2PointEventUtils");
                }
                AdReportUtil.putExtras(json, this.extras);
                // Runs after putExtras, so a cc_r key from either the request info or the extras
                // is dropped for show events.
                if ("show".equals(this.action) || "showm".equals(this.action)) {
                    json.remove("cc_r");
                }
                point2.setExt_string(json.toString());
                if ("click".equals(this.action)) {
                    MilavexAdUnit milavexAdUnit = this.adUnit;
                    if (milavexAdUnit != null) {
                        point2.cc_m = AdUnitHelper.shouldCountCloseClick(milavexAdUnit.ccm, milavexAdUnit.ccr) ? 1 : 0;
                    }
                }
                // A bid price of zero or less leaves the point's price unset.
                if (this.bidPrice > 0) {
                    point2.setPrice(String.valueOf(this.bidPrice));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
