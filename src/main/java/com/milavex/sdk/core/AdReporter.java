/*
 * Static helpers that turn ad lifecycle states into reported events and stored error points. Event
 * methods pass the state and report data to CrashReporter.reportEvent together with a callback
 * object that carries eCPM and unit details. The click variants first record the click on the ad
 * unit when the state is "click". Error methods build a PointAdError, fill it through three
 * CrashReporter fill calls, attach a JSON extra string, then store it with insertPointDB. The flag
 * readers and putExtras share one key set: the uclick and mistakeRecorded keys are read as flags
 * and kept out of the extras JSON.
 */
package com.milavex.sdk.core;

import android.text.TextUtils;
import android.util.Log;

import com.milavex.sdk.api.AdError;
import com.milavex.sdk.base.common.RuntimeAdBridge;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.models.point.PointAdError;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdReporter {

    /**
     * True only for the four exact, case-sensitive states respond, ready, show and click; null and
     * any other string give false.
     */
    public static boolean isActionType(String adState) {
        return "respond".equals(adState) || "ready".equals(adState) || "show".equals(adState) || "click".equals(adState);
    }

    /**
     * 判断uclicktype(或uclick_t)是否为4
     */
    public static boolean isUclickType(Map matchFeature) {
        if (matchFeature != null && !matchFeature.isEmpty()) {
            Object uclickType = matchFeature.get("uclicktype");
            // uclicktype wins when present, and uclick_t is read only when uclicktype is absent or
            // null. String.valueOf lets Integer 4 and "4" both match, so {uclicktype: 4} is true
            // while {uclicktype: 3, uclick_t: 4} is false.
            return "4".equals(String.valueOf(uclickType == null ? matchFeature.get("uclick_t") : uclickType));
        }
        return false;
    }

    /**
     * 判断是否录入错误数据
     */
    public static boolean isMistakeRecorded(Map matchFeature) {
        if (matchFeature != null && !matchFeature.isEmpty()) {
            Object recordedObj = matchFeature.get("mistakeRecorded");
            // A Boolean value is used as is; any other value must print as exactly "true", so
            // "TRUE", "1" or a missing key all give false.
            if (recordedObj instanceof Boolean)
                return (boolean) recordedObj;
            else
                return "true".equals(String.valueOf(recordedObj));
        }
        return false;
    }

    /**
     * 事件上报
     */
    public static void reportAdEvent(String adState, AdReportData adReportData, double eCPM) {
        // No ad unit is passed here, unlike reportAdUnitEvent, so the callback only has the report
        // data and eCPM to work with.
        CrashReporter.reportEvent(adState, "", null, adReportData, new JSONObjectCallbackPlaceholder(adReportData, eCPM));
    }

    /**
     * 事件点上报
     */
    public static void reportClickEvent(String adState, AdReportData adReportData, double eCPM, int adInfoType,
                                        boolean autoBid, int p, MilavexAdUnit milavexAdUnit, Map matchFeature) {
        // Only a click state updates the unit's click record, and it does so before the event is
        // reported.
        if ("click".equals(adState)) {
            AdUnitHelper.recordClick(milavexAdUnit);
        }
        CrashReporter.reportEvent(adState, "", null, adReportData, new PointEventCallback(adReportData, adState, eCPM, adInfoType, autoBid, matchFeature, milavexAdUnit, p));

    }

    public static void reportClickEventNoMap(String adState, AdReportData adReportData, double eCPM, int adInfoType,
                                             boolean autoBid, int p, MilavexAdUnit milavexAdUnit) {
        if ("click".equals(adState)) {
            AdUnitHelper.recordClick(milavexAdUnit);
        }
        // Same as reportClickEvent but without match features, so the callback receives null for
        // them.
        CrashReporter.reportEvent(adState, "", null, adReportData, new PointEventCallback(adReportData, adState, eCPM, adInfoType, autoBid, null, milavexAdUnit, p));

    }

    public static void reportAdUnitEvent(String adState, MilavexAdUnit milavexAdUnit, AdReportData adReportData, int adInfoType) {
        CrashReporter.reportEvent(adState, "", milavexAdUnit, adReportData, new AdUnitEventCallback(adInfoType, milavexAdUnit));
    }

    /**
     * 添加广告基本信息
     */
    public static void putAdInfo(JSONObject map, AdReportData adReportData) throws JSONException {
        String appId = RuntimeAdBridge.getAppId();
        String codeId;
        // Falls back to an empty code id when there is no report data or its other code id is null
        // or empty; the app id always comes from RuntimeAdBridge.
        if (adReportData != null && !TextUtils.isEmpty(adReportData.getOtherCodeId())) {
            codeId = adReportData.getOtherCodeId();
        } else {
            codeId = "";
        }
        map.put("adv_appid", appId);
        map.put("adv_codeid", codeId);
    }

    /**
     * 添加需要上报的其他key, value
     */
    public static void putExtras(JSONObject jsonObject, Map extras) throws JSONException {
        if (extras != null && !extras.isEmpty()) {
            Set<Map.Entry> entrySet = extras.entrySet();
            for (Map.Entry entry : entrySet) {
                // Entries with a null or empty key or a null value are skipped; keys must be
                // Strings, because both casts here and below require it.
                if (entry == null || TextUtils.isEmpty((CharSequence) entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                String keyStr = (String) entry.getKey();
                // The flag keys read by isUclickType and isMistakeRecorded are left out of the
                // JSON; any other key replaces an existing entry of the same name.
                if (!("uclicktype".equals(keyStr) || "uclick_t".equals(keyStr)
                        || "mistakeRecorded".equals(keyStr))) {
                    jsonObject.put((String) entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * error上报
     */
    public static void reportError(String adState, AdReportData adReportData, AdError error) {
        try {
            // A null error throws here and lands in the outer catch, so nothing is stored.
            PointAdError pointAdError = PointAdError.AdError(adState, "", error.getErrorCode(), error.getMessage());
            CrashReporter.fillReportData(adReportData, pointAdError);
            CrashReporter.fillExtraInfo(null, pointAdError, null);
            CrashReporter.fillCommonInfo(pointAdError);
            if (pointAdError != null) {
                // A failure while building the extra JSON is swallowed, which leaves ext_string
                // unset while the point is still stored below.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isMultiple", "1");
                    jsonObject.put("adv", "gdt");

                    AdReporter.putAdInfo(jsonObject, adReportData);
                    pointAdError.setExt_string(jsonObject.toString());
                } catch (Exception e) {
                }
            }
            pointAdError.insertPointDB();
        } catch (Throwable throwable) {
            // Any failure, including one from insertPointDB, is reported as a throwable and logged
            // with its stack trace instead of reaching the caller.
            CrashReporter.reportThrowable(throwable);
            AdLog.error("MilaVexError = " + Log.getStackTraceString(throwable));
        }

    }

    /**
     * error上报
     */
    public static void reportErrorWithMessage(String adState, AdReportData adReportData, int errorCode, String errorMessage) {
        try {
            // Same flow as reportError, but the code and message are passed in directly; the extra
            // JSON gets the same keys and values in a different order.
            PointAdError pointAdError = PointAdError.AdError(adState, "", errorCode, errorMessage);
            CrashReporter.fillReportData(adReportData, pointAdError);
            CrashReporter.fillExtraInfo(null, pointAdError, null);
            CrashReporter.fillCommonInfo(pointAdError);
            if (pointAdError != null) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("adv", "gdt");
                    jsonObject.put("isMultiple", "1");
                    AdReporter.putAdInfo(jsonObject, adReportData);
                    pointAdError.setExt_string(jsonObject.toString());
                } catch (Exception e) {
                }
            }
            pointAdError.insertPointDB();
        } catch (Throwable throwable) {
            CrashReporter.reportThrowable(throwable);
            AdLog.error("MilaVexError = " + Log.getStackTraceString(throwable));
        }
    }

    /**
     * 根据ErrorCode 转换AdErrorCode
     */
    public static AdError toAdError(int code) {
        // Only 2001 maps to ERROR_NO_AD; every other code, such as 0 or 5004, becomes
        // ERROR_AD_EXCEPTION.
        if (code != 2001) {
            return AdError.ERROR_AD_EXCEPTION;
        }
        return AdError.ERROR_NO_AD;
    }

}
