/*
 * Records ad point events for an MilavexAdUnit. recordPoint filters out repeated video quartile
 * events, updates deep-link and tracker state, adds unit, skip-two and price fields, and may
 * rename the event. doRecord then cleans the extra map, adds close-type and bidding fields and
 * passes it to CrashReporter.recordEvent, whose callback lets recordPointEvent adjust the
 * resulting PointAd. The public methods always return true.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.models.point.PointAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdEventListener implements AdEventSource {

    private void doRecord(final MilavexAdUnit unit, final String eventName,
                          final String extraPy, @Nullable Map<String, Object> extra) {

        // The click-drop flag is read before it is removed, so it can still set cc_m without
        // appearing in the ext string. Removals happen on a copy so the caller's map is unchanged.
        // When no copy is made, keys added below go into the caller's map.
        Object clickDropResult = extra == null ? null : extra.get("_click_drop_result");
        if (extra != null && extra.containsKey("_click_drop_result")) {
            extra = new HashMap<>(extra);
            extra.remove("_click_drop_result");
        }

        if (extra != null && ("show".equals(eventName) || "showm".equals(eventName))) {
            extra = new HashMap<>(extra);
            extra.remove("cc_r");
        }

        if (unit.closeType > 0) {
            if (extra == null) {
                extra = new HashMap<>();
            }
            extra.put("closeType", unit.closeType);
        }
        boolean isMultiple = unit.getAdRequest() != null &&
                !TextUtils.isEmpty(unit.getAdRequest().getMultipleId());
        // Bidding fields are added only when the bridge module is available and supported, and the
        // unit is part of a multiple request or has an outer price. Otherwise the defaults helper
        // receives the map, which may still be null at this point.
        if (RuntimeAdBridge.isAdvModuleAvailable() && RuntimeAdBridge.isRuntimeSupported() &&
                (isMultiple || unit.outerPrice > 0)) {
            if (extra == null) {
                extra = new HashMap<>();
            }
            extra.put("adv", "milavex");
            extra.put("isMultiple", isMultiple ? "1" : "0");
            if (unit.outerPrice > 0) {
                extra.put("adv_price", unit.getPrice());
            }
        } else {
            ThreadPools.applyDefaultExtra(extra);
        }
        final Object finalClickDropResult = clickDropResult;
        final Map<String, Object> finalExtra1 = extra;
        CrashReporter.recordEvent(eventName, extraPy, unit,
                null,
                result -> recordPointEvent(eventName, finalClickDropResult, finalExtra1, result));

    }

    private static void recordPointEvent(String eventName, Object clickDropResult, Map<String, Object> finalExtra1, Object result2) {
        // Results that are not a PointAd are ignored. A show or showm resets cc_m to 0, and a
        // click sets it to 1 or 0 from the Boolean drop flag. A failure while serializing the
        // extra map to JSON is logged and reported rather than thrown.
        if (result2 instanceof PointAd) {
            PointAd pointAd = (PointAd) result2;
            if ("show".equals(eventName) || "showm".equals(eventName)) {
                pointAd.cc_m = 0; // 重置点击
            }
            if ("click".equals(eventName) && clickDropResult instanceof Boolean) {
                pointAd.cc_m = ((boolean) clickDropResult ? 1 : 0);
            }
            if (finalExtra1 != null) {
                try {
                    pointAd.setExt_string(new JSONObject(finalExtra1).toString());
                } catch (Throwable e2) {
                    AdLog.error("pointEventRecord put extra error: ", e2);
                    CrashReporter.reportError(e2);
                }
            }
        }
    }

    public boolean recordClose(MilavexAdUnit unit) {
        // The unit is removed from DeepLinkInterceptor before the close is recorded with no extra
        // fields.
        DeepLinkInterceptor.removeAd(unit);
        doRecord(unit, "close", "", null);
        return true;
    }

    public boolean recordPoint(MilavexAdUnit unit, String eventName, Map<String, Object> extra) {
        try {
            // Quartile events map to bits 1, 2 and 4 of videoQuartileEventMask. For example, after
            // play_one_quarters and play_two_quarters the mask is 3, so a second play_one_quarters
            // gives 1 & 3 = 1 and returns early without recording. Other event names leave the
            // value at 0 and skip this check.
            int videoPlayQuartile = 0;
            if ("play_one_quarters".equals(eventName)) {
                videoPlayQuartile = 1;
            } else if ("play_two_quarters".equals(eventName)) {
                videoPlayQuartile = 2;
            } else if ("play_three_quarters".equals(eventName)) {
                videoPlayQuartile = 1 << 2;
            }
            if (videoPlayQuartile != 0 && unit != null) {
                if ((unit.videoQuartileEventMask & videoPlayQuartile) != 0) {
                    return true; // 重复
                }
                unit.videoQuartileEventMask |= videoPlayQuartile;
            }

            switch (eventName) {
                case "close":
                case "skip":
                    DeepLinkInterceptor.removeAd(unit);
                    break;
                case "four_elements_close":
                case "four_elements_show":
                    break;
                default:
                    TrackingHelper.trackEvent(unit, eventName);
                    if ("show".equals(eventName) || "click".equals(eventName)) {
                        if (extra == null) {
                            extra = new HashMap<>();
                        }
                        ThreadPools.applyUnitExtra(unit, extra);
                        if ("show".equals(eventName)) {
                            DeepLinkInterceptor.addAd(unit);
                        } else {
                            DeepLinkInterceptor.activateAdIfIdle(unit);
                        }

                        // The binder value is added only for a click with a non-negative dpBinder
                        // and no click-drop result.
                        if ("click".equals(eventName) && unit.dpBinder >= 0 && !extra.containsKey("_click_drop_result")) {
                            extra.put("binder", unit.dpBinder);
                        }
                        //对跳二的支持
                        AdConfig2 config2 = unit.unitExt;
                        if (config2 != null) {
                            extra.put("s2_id", config2.skip2AdId);
                            extra.put("s2_price", config2.price);
                            extra.put("s2_priority", config2.priority);
                        }
                    }
                    // A show on an interstitial or reward unit with a positive index is recorded
                    // as showm, which doRecord and recordPointEvent then treat like show.
                    if ((unit.interType() || unit.rewardType()) && unit.index > 0 && "show".equals(eventName)) {
                        eventName = "showm";
                    }
                    //对跳二的支持
                    if (unit.dpStatus == 4) {
                        if (extra == null) {
                            extra = new HashMap<>();
                        }
                        final AdConfig2 config2 = unit.unitExt;
                        if (config2 != null) {
                            extra.put("s2_id", config2.skip2AdId);
                            extra.put("s2_price", config2.price);
                            extra.put("s2_priority", config2.priority);
                            switch (eventName) {
                                case "open_deeplink_start":
                                    eventName = "s2_open_deeplink_start";
                                    break;
                                case "open_deeplink_success":
                                    eventName = "s2_open_deeplink_success";
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    break;
            }
            doRecord(unit, eventName, "", extra);
        } catch (Throwable e) {
            // Any exception thrown while building or recording the event is logged and reported,
            // and true is still returned.
            AdLog.error("pointEventRecord error: ", e);
            CrashReporter.reportError(e);
        }
        return true;
    }

}
