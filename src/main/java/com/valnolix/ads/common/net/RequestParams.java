/*
 * Builds the string parameter maps sent with ad requests and attaches them to URLs. initParams
 * gives a small set of app and SDK fields. commonParams adds app, screen, OS, network, advertising
 * and Android identifiers, operator and last stored location, caching several values in DeviceInfo
 * static fields and reading encoded values from preferences. Both return an empty map when
 * ValnoLixAdSdk has no app context, and a partly filled map if a step throws; toQueryString and
 * appendParams then serialise a map onto a URL.
 */
package com.valnolix.ads.common.net;

import android.content.Context;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.cryptor.Md5Utils;
import com.valnolix.ads.common.utils.AppUtils;
import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.utils.DeviceMarkUtils;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.common.utils.LocationHelper;
import com.valnolix.ads.common.utils.NetStateUtil;
import com.valnolix.ads.common.utils.OaidManager2;
import com.valnolix.ads.common.utils.PrefsReader;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.InstallInfo;
import com.valnolix.ads.core.ValnoLixAdSdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class RequestParams {
    /**
     * Entries are joined as key=value in HashMap iteration order, which is unspecified. No
     * escaping is done, and a null value appears as null. Example: {a=1, b=2} gives a=1&b=2 or
     * b=2&a=1.
     */
    public static String toQueryString(HashMap<String, String> paramHashMap) {
        StringBuffer localStringBuffer = new StringBuffer();
        int i = 0;
        Iterator<?> localIterator = paramHashMap.keySet().iterator();
        while (localIterator.hasNext()) {
            String str = (String) localIterator.next();
            localStringBuffer.append(str);
            localStringBuffer.append("=");
            localStringBuffer.append((String) paramHashMap.get(str));
            // The counter adds & after every entry except the last, so a one-entry map gives just
            // k=v.
            if (i < paramHashMap.size() - 1)
                localStringBuffer.append("&");
            ++i;
        }
        return localStringBuffer.toString();
    }

    public static HashMap<String, String> initParams() {
        if (ValnoLixAdSdk.getAppContext() == null) {
            return new HashMap<String, String>();
        }
        HashMap<String, String> localHashMap = new HashMap<String, String>();
        try {
            localHashMap.put("appId", AdSettings.getAppId());
            localHashMap.put("firstInstallTime",
                    String.valueOf(InstallInfo.firstInstallTime));
            localHashMap
                    .put("sdkVersion", ValnoLixAdSdk.getVersionName());
            localHashMap.put("os", "1");
            // skipInitLog appears only in initParams; commonParams does not set it.
            localHashMap.put("skipInitLog", "1");
            return localHashMap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return localHashMap;
    }

    public static HashMap<String, String> commonParams() {
        Context localContext = ValnoLixAdSdk.getAppContext();
        if (localContext == null)
            return new HashMap<String, String>();
        HashMap<String, String> localHashMap = new HashMap<String, String>();
        try {

            OaidManager2 currentManager;
            // The instance is read under OaidManager2's class lock, and init runs only when it is
            // still null. If getInstance still returns null afterwards, the identifier block
            // further down is skipped.
            synchronized (OaidManager2.class) {
                currentManager = OaidManager2.instance;
            }
            if (currentManager == null) {
                OaidManager2.init(localContext);
            }
            try {
                localHashMap.put("ua", DeviceInfo.getUserAgent(localContext));
            } catch (Exception localInfoException) {
                localInfoException.printStackTrace();
            }
            localHashMap.put("appId", AdSettings.getAppId());
            localHashMap.put("firstInstallTime",
                    String.valueOf(InstallInfo.firstInstallTime));
            String fVersion = AppUtils.getVersionName(localContext);
            localHashMap.put("appVersion", fVersion);
            localHashMap
                    .put("sdkVersion", ValnoLixAdSdk.getVersionName());
            localHashMap.put("appName",
                    AppUtils.getAppName(localContext));
            localHashMap.put("packageName",
                    AppUtils.getPackageName(localContext));
            localHashMap.put("deviceType",
                    String.valueOf(DeviceInfo.getScreenSizeType(localContext)));
            localHashMap.put("os", "1");
            // DeviceInfo.appVersion serves here as a cache for the locale language, filled once
            // and reused by later calls.
            if (JsonUtils.isNullString(DeviceInfo.appVersion))
                DeviceInfo.appVersion = Locale.getDefault().getLanguage();
            localHashMap.put("language", DeviceInfo.appVersion);

            localHashMap.put(
                    "deviceWidth",
                    String.valueOf(DeviceInfo
                            .getScreenWidth(localContext)));
            localHashMap.put(
                    "deviceHeight",
                    String.valueOf(DeviceInfo
                            .getScreenHeight(localContext)));
            localHashMap.put(
                    "screenDensity",
                    String.valueOf(DeviceInfo.getDensity(localContext)));

            // osVersion, model, brand, oaid, androidId, networkType, bootMark and updateMark are
            // added only inside this block.
            if (OaidManager2.getInstance() != null) {
                // DeviceInfo.networkType, userAgent and deviceId cache the OS release, model and
                // brand respectively, each filled from Build only while empty.
                if (JsonUtils.isNullString(DeviceInfo.networkType)) {
                    DeviceInfo.networkType  = android.os.Build.VERSION.RELEASE;
                }
                localHashMap.put("osVersion", DeviceInfo.networkType);
                if (JsonUtils.isNullString(DeviceInfo.userAgent)) {
                    DeviceInfo.userAgent = android.os.Build.MODEL;
                }
                localHashMap.put("model", DeviceInfo.userAgent);
                if (JsonUtils.isNullString(DeviceInfo.deviceId)) {
                    DeviceInfo.deviceId = android.os.Build.BRAND;
                }
                localHashMap.put("brand", DeviceInfo.deviceId);

                try {
                    String oaid = "";
                    String oaidMdop = "";
                    // A custom OAID always wins. Otherwise the OAID is used only when canUseOaid
                    // is set, taken from DeviceInfo.model or, if that is empty, decoded from the
                    // last_oaid_encode preference and cached there.
                    if (JsonUtils.isNullString(AdSettings.customOaid)) {

                        if (AdSettings.canUseOaid) {
                            if (JsonUtils.isNullString(DeviceInfo.model)) {
                                DeviceInfo.model = Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_oaid_encode")
                                        );
                            }
                            oaid = DeviceInfo.model;
                        }
                    } else {
                        oaid = AdSettings.customOaid;
                    }
                    // oaidMd5 likewise prefers the custom value over OaidManager2.getOaidMd5().
                    if (JsonUtils.isNullString(AdSettings.customOaidMd5)) {
                        oaidMdop = OaidManager2.getOaidMd5();
                    } else {
                        oaidMdop = AdSettings.customOaidMd5;
                    }


                    // Both keys are added together and only for a non-empty OAID, so oaidMd5 is
                    // never sent alone. For example, no custom OAID and canUseOaid false gives
                    // neither key.
                    if (!JsonUtils.isNullString(oaid)) {
                        localHashMap.put("oaid",
                                oaid);
                        localHashMap
                                .put("oaidMd5", oaidMdop);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String fAndroidId = "";
                    // A custom Android ID wins; otherwise it is read only when canUseAndroidId is
                    // set. androidIdMd5 is the MD5 of exactly the value sent.
                    if (JsonUtils.isNullString(AdSettings.customAndroidId)) {
                        OaidManager2 oaidManager = OaidManager2.getInstance();
                        if (AdSettings.canUseAndroidId) {
                            fAndroidId = DeviceInfo.getAndroidId(oaidManager.context);
                        }
                    } else {
                        fAndroidId = AdSettings.customAndroidId;
                    }
                    if (!JsonUtils.isNullString(fAndroidId)) {
                        localHashMap.put("androidId", fAndroidId);
                        localHashMap.put("androidIdMd5", Md5Utils.md5(fAndroidId));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                localHashMap.put(
                        "networkType",
                        NetStateUtil.getNetworkType());

                // A throw from getStatTime still leaves bootMark in the map, while a throw from
                // getBootId adds neither key.
                try {
                    localHashMap.put("bootMark", DeviceMarkUtils.getBootId());
                    localHashMap.put("updateMark", DeviceMarkUtils.getStatTime());
                } catch (Throwable th) {

                }
            }
            // operatorType sits outside the OaidManager2 block, so it is sent even when that block
            // is skipped.
            try {
                localHashMap.put(
                        "operatorType",
                        String.valueOf(DeviceInfo
                                .getOperatorType(localContext)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            LocationHelper.getInstance();
            // Preferences are read and decoded on every call. lng, lat and country are added when
            // either decoded coordinate is non-empty, so one of them may be empty, and country is
            // taken from its preference without decoding.
            if ((!JsonUtils.isNullString(Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_longitude_encode"))))
                    || (!JsonUtils.isNullString(Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_latitude_encode"))))) {
                localHashMap
                        .put("lng",
                                Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_longitude_encode")));
                localHashMap
                        .put("lat",
                                Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_latitude_encode")));
                localHashMap.put("country",
                        PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_country_code"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return localHashMap;
    }

    public static String appendParams(String url,
                                      HashMap<String, String> paramHashMap) {
        // A null or empty URL gives an empty string, and an empty map returns the URL unchanged.
        if (JsonUtils.isNullString(url))
            return "";
        if (paramHashMap.size() == 0)
            return url;
        // Examples with map {k=v}: /a? becomes /a?k=v, /a?x=1 becomes /a?x=1&k=v, /a/ becomes
        // /a/?k=v, and /a becomes /a/?k=v.
        if (url.endsWith("?")) {
            url = url + toQueryString(paramHashMap);
        } else if (url.indexOf('?') != -1) {
            url = url + "&" + toQueryString(paramHashMap);
        } else if (url.endsWith("/")) {
            url = url + "?" + toQueryString(paramHashMap);
        } else
            url = url + "/?" + toQueryString(paramHashMap);
        return url;
    }
}
