/*
 * Collects ad-event log parameters in a string map and renders them as JSON. fillAdParams reads
 * slot, pricing, count, request id and coupon fields from an AdDataAccessor, plus creative and app
 * fields when detailed logging is enabled. putParam drops empty values. Three builders start from
 * DeviceUtils.getBaseParams and copy either a fixed subset of keys or every key. The default and
 * full builders also append "dtime" from getDuration, which returns either a fixed cachedDuration
 * or the live time elapsed since startElapsedTime.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.util.DeviceUtils;

import config.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import logging.ErrorLogger;

import org.json.JSONObject;

public class LogDataProxy {
    /**
     * -1 means unset. Any value of 0 or more is returned as-is, in place of the live measurement.
     */
    public volatile long cachedDuration = -1;
    public final Context context;
    public final HashMap params;
    /**
     * This is based on SystemClock.elapsedRealtime. A value of 0 or less means timing never
     * started, and getDuration then reports "0".
     */
    public volatile long startElapsedTime;

    public LogDataProxy(Context context) {
        HashMap hashMap = new HashMap();
        this.params = hashMap;
        this.context = context;
    }

    /**
     * Example: with cachedDuration -1, startElapsedTime 5000 and a current elapsedRealtime of
     * 7500, the result is "2500". A negative difference yields "0".
     */
    public final String getDuration() {
        String str = "0";
        try {
            long duration = this.cachedDuration;
            if (duration >= 0) {
                return String.valueOf(duration);
            }
            long startTime = this.startElapsedTime;
            if (startTime <= 0) {
                return "0";
            }
            long elapsedRealtime = SystemClock.elapsedRealtime() - startTime;
            return elapsedRealtime < 0 ? "0" : String.valueOf(elapsedRealtime);
        } catch (Throwable unused) {
            return str;
        }
    }

    public final void putParam(String key, String value) {
        // Null or empty values are skipped rather than stored. An earlier value under the same key
        // therefore survives a later empty one.
        if (TextUtils.isEmpty(value)) {
            return;
        }
        this.params.put(key, value);
    }

    public final void fillAdParams(AdDataAccessor adDataAccessor) {
        if (adDataAccessor == null) {
            return;
        }
        putParam("spos_id", adDataAccessor.getSlotId());
        // The same space scene value is written again under load_type and request_type below.
        putParam("spos_type", AdDataUtil.getSpaceScene(adDataAccessor.response) + "");
        AdResponse2 response = adDataAccessor.response;
        int bidType = 0;
        if (response != null) {
            try {
                // bidType comes from the first item only when hasAd is true and items is
                // non-empty. Otherwise, or on any exception, "0" is logged as spos_price.
                if (AdDataUtil.hasAd(response) && !response.items.isEmpty()) {
                    bidType = ((AdResponse2.AdItem) response.items.get(0)).bidType;
                }
            } catch (Throwable th) {
                ErrorLogger.log("AdDataUtil.getBidType", th);
                bidType = 0;
            }
        }
        putParam("spos_price", bidType + "");
        response = adDataAccessor.response;
        int adSize = 0;
        if (response != null) {
            try {
                ArrayList items = response.items;
                if (items != null) {
                    adSize = items.size();
                }
            } catch (Throwable th) {
                ErrorLogger.log("AdDataUtil.getAdSize", th);
                adSize = 0;
            }
        }
        // count is the item list size. It is 0 when the response or its items list is null.
        putParam("count", adSize + "");
        putParam("load_type", AdDataUtil.getSpaceScene(adDataAccessor.response) + "");
        putParam("c_request_id", AdDataUtil.getRequestId(adDataAccessor.response));
        putParam("request_type", AdDataUtil.getSpaceScene(adDataAccessor.response) + "");
        putParam("aecpm", AdDataUtil.getBidPrice(adDataAccessor.response) + "");
        // The coupon keys are written only when hasCouponInfo is true. Each of the three reads
        // fetches the item again and falls back to 0 on its own.
        if (adDataAccessor.hasCouponInfo()) {
            response = adDataAccessor.response;
            int couponType;
            try {
                AdResponse2.AdItem adItem;
                AdResponse2.AdItem.Coupon coupon = (response != null && (adItem = AdDataUtil.getAdItem(response)) != null) ? adItem.coupon : null;
                couponType = coupon != null ? coupon.type : 0;
            } catch (Throwable th) {
                ErrorLogger.log("AdDataUtil.getCouponInfoType", th);
                couponType = 0;
            }
            putParam("coupon_type", couponType + "");
            response = adDataAccessor.response;
            int couponThreshold;
            try {
                AdResponse2.AdItem adItem;
                AdResponse2.AdItem.Coupon coupon = (response != null && (adItem = AdDataUtil.getAdItem(response)) != null) ? adItem.coupon : null;
                couponThreshold = coupon != null ? coupon.threshold : 0;
            } catch (Throwable th) {
                ErrorLogger.log("AdDataUtil.getCouponInfoThreshold", th);
                couponThreshold = 0;
            }
            putParam("coupon_threshold", couponThreshold + "");
            response = adDataAccessor.response;
            int couponValue;
            try {
                AdResponse2.AdItem adItem;
                AdResponse2.AdItem.Coupon coupon = (response != null && (adItem = AdDataUtil.getAdItem(response)) != null) ? adItem.coupon : null;
                couponValue = coupon != null ? coupon.value : 0;
            } catch (Throwable th) {
                ErrorLogger.log("AdDataUtil.getCouponInfoValue", th);
                couponValue = 0;
            }
            putParam("coupon_value", couponValue + "");
        }
        // Detail fields need both an ad in the response and AdConfig.detailLogEnabled.
        if (AdDataUtil.hasAd(adDataAccessor.response) && AdConfig.detailLogEnabled) {
            putParam("murl", adDataAccessor.getAdImageUrl());
            putParam("desc", adDataAccessor.getDescription());
            putParam("deeplink", adDataAccessor.getDeepLinkUrl());
            response = adDataAccessor.response;
            String str = null;
            if (response != null) {
                try {
                    AdResponse2.AdItem.Creative creative = AdDataUtil.getCreative(response);
                    // A null creative gives "", and a null response or an exception leaves str
                    // null. putParam skips both cases, so no crid key is written then.
                    str = creative != null ? creative.crid : "";
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataUtil.getCrid", th);
                }
            }
            putParam("crid", str);
            putParam("ldp", adDataAccessor.getLandingUrl());
            response = adDataAccessor.response;
            int interactionType = 0;
            if (response != null) {
                try {
                    AdResponse2.AdItem adItem = AdDataUtil.getAdItem(response);
                    AdResponse2.AdItem.Interaction interaction = adItem != null ? adItem.interaction : null;
                    if (interaction != null) {
                        interactionType = interaction.type;
                    }
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataUtil.getBtnInteractionType", th);
                    interactionType = 0;
                }
            }
            // interactionType stays 0 when the item or its interaction is missing.
            putParam("ldptype", interactionType + "");
            response = adDataAccessor.response;
            boolean autoClose = false;
            if (response != null) {
                try {
                    AdResponse2.DisplaySettings displaySettings = AdDataUtil.getDisplaySettings(response);
                    if (displaySettings != null) {
                        autoClose = displaySettings.autoClose;
                    }
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataUtil.isInterstitialAdAutoClose", th);
                    autoClose = false;
                }
            }
            // A true autoClose is logged as "1", and everything else as "0".
            putParam("isDestroy", autoClose ? "1" : "0");
            putParam("clickArea", adDataAccessor.getClickRegion() + "");
            putParam("tempid", "1100001");
            response = adDataAccessor.response;
            int groupFilterId = 0;
            if (response != null) {
                try {
                    AdResponse2.DisplaySettings displaySettings = AdDataUtil.getDisplaySettings(response);
                    if (displaySettings != null) {
                        groupFilterId = displaySettings.groupFilterId;
                    }
                } catch (Throwable th) {
                    ErrorLogger.log("AdDataUtil.getGroupFilterId", th);
                }
            }
            // group_filter_id defaults to "0" when there is no display settings object or the read
            // fails.
            putParam("group_filter_id", groupFilterId + "");
            putParam("tagCode", DeviceUtils.getAppInfo("app_package"));
            putParam("tagVer", DeviceUtils.getAppInfo("ver"));
            putParam("tagName", DeviceUtils.getAppInfo("app_name"));
        }
    }

    /**
     * If getBaseParams throws, the empty JSONObject created above is used instead. Only keys from
     * the fixed list that hold a non-empty value are copied over.
     */
    public final JSONObject buildDefaultLog() {
        Context context = this.context;
        String str = DeviceUtils.cachedValue;
        JSONObject jSONObject = new JSONObject();
        String[] strArr = {"spos_type", "spos_id", "aecpm", "c_request_id", "click_scene", "coupon_type", "coupon_value", "coupon_threshold"};
        try {
            jSONObject = DeviceUtils.getBaseParams(context, 0);
        } catch (Exception unused) {
        }
        try {
            // The bound 8 equals strArr's length. Both must change together if the list changes.
            for (int i = 0; i < 8; i++) {
                String key = strArr[i];
                if (!TextUtils.isEmpty((CharSequence) this.params.get(key))) {
                    jSONObject.put(key, this.params.get(key));
                }
            }
            // dtime is always added last, even when no parameter keys were copied.
            jSONObject.put("dtime", getDuration());
        } catch (Throwable th) {
            ErrorLogger.log("LogDataProxy", th);
        }
        return jSONObject;
    }

    /**
     * Copies every stored key with a non-empty value onto the base params, then adds dtime.
     */
    public final JSONObject buildFullLog() {
        Context context = this.context;
        String str = DeviceUtils.cachedValue;
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject = DeviceUtils.getBaseParams(context, 0);
        } catch (Exception unused) {
        }
        try {
            // HashMap iteration order is unspecified, so the order of the copied keys is not
            // fixed.
            Iterator it = this.params.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (!TextUtils.isEmpty((CharSequence) this.params.get(key))) {
                    jSONObject.put(key, this.params.get(key));
                }
            }
            jSONObject.put("dtime", getDuration());
        } catch (Throwable th) {
            ErrorLogger.log("LogDataProxy", th);
        }
        return jSONObject;
    }

    /**
     * Uses a different fixed key list from buildDefaultLog and adds no dtime.
     */
    public final JSONObject buildSimpleLog() {
        Context context = this.context;
        String str = DeviceUtils.cachedValue;
        JSONObject jSONObject = new JSONObject();
        String[] strArr = {"spos_type", "spos_id", "c_request_id", "click_scene", "ad_height", "ad_width", "tagName", "tagVer", "tagCode"};
        try {
            jSONObject = DeviceUtils.getBaseParams(context, 0);
        } catch (Exception unused) {
        }
        for (int i = 0; i < 9; i++) {
            try {
                String key = strArr[i];
                if (!TextUtils.isEmpty((CharSequence) this.params.get(key))) {
                    jSONObject.put(key, this.params.get(key));
                }
            } catch (Throwable th) {
                ErrorLogger.log("LogDataProxy", th);
                // The break means one failing put stops all remaining keys. Keys copied before the
                // failure stay in the result.
                break;
            }
        }
        return jSONObject;
    }
}
