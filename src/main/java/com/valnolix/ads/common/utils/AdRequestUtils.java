/*
 * Assembles ad-reporting payloads. buildAdParams flattens an AdItem into a string map.
 * buildEventJson merges such a map with app, SDK, device and network fields into a JSONObject.
 * sendIfNetworkConnected hands an upload task to the shared pool only when a connected active
 * network exists. Device fields come from static DeviceInfo caches that are filled the first time
 * they are blank and reused afterwards. Failures in buildEventJson reach the caller unchanged,
 * while sendIfNetworkConnected logs and swallows its own.
 */
package com.valnolix.ads.common.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.modle.AdItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdRequestUtils {


    /**
     * Returns an empty map for a null AdItem or null adInfo; otherwise each string field is added
     * only when JsonUtils.isNullString does not flag it, so a missing key means the source field
     * was blank.
     */
    public static HashMap buildAdParams(AdItem adItem) {
        HashMap params = new HashMap();
        if (adItem != null && adItem.adInfo != null) {
            String crid = adItem.adInfo.creativeId;
            if (!JsonUtils.isNullString(crid)) {
                params.put("crid", crid);
            }
            String adId = adItem.adInfo.sourceTag;
            if (!JsonUtils.isNullString(adId)) {
                params.put("adId", adId);
            }
            String slotId = adItem.adInfo.extraData;
            if (!JsonUtils.isNullString(slotId)) {
                params.put("slotId", slotId);
            }
            int dspId = adItem.adInfo.duration;
            // Zero or negative values are left out rather than sent as "0".
            if (dspId > 0) {
                params.put("dspId", String.valueOf(dspId));
            }
            // openWay is sent whenever slotSettings exists, but shakeSen only for openWay 1, 2 or
            // 4, each taken from a different slotSettings field; e.g. openWay 3 yields openWay=3
            // with no shakeSen.
            if (adItem.slotSettings != null) {
                int openWay = adItem.slotSettings.displayCount;
                params.put("openWay", String.valueOf(openWay));
                if (openWay == 1) {
                    params.put("shakeSen", String.valueOf(adItem.slotSettings.maxPrice));
                } else if (openWay == 2) {
                    params.put("shakeSen", String.valueOf(adItem.slotSettings.skipSeconds));
                } else if (openWay == 4) {
                    params.put("shakeSen", String.valueOf(adItem.slotSettings.bidFloorCap));
                }
            }
            // Remaps material type: 2 becomes "3", 1 becomes "2", and any other value, including
            // 0, becomes "4", so matType is present whenever adInfo is non-null.
            int materialType = adItem.adInfo.materialType;
            if (materialType == 2) {
                params.put("matType", String.valueOf(3));
            } else if (materialType == 1) {
                params.put("matType", String.valueOf(2));
            } else {
                params.put("matType", String.valueOf(4));
            }
        }
        return params;
    }

    /**
     * Returns without sending when there is no ConnectivityManager, no connected active network,
     * or the check throws.
     */
    public static void sendIfNetworkConnected(int callPoint, String eventType, HashMap extraParams) {
        try {
            ConnectivityManager manager = NetStateUtil.getConnectivityManager();
            if (manager == null) {
                return;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return;
            }
        } catch (Exception e) {
            try {
                AdLog.error("NetStateUtil", "isNetActiveAndConnected error: " + e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        // Any exception from building or submitting the task is printed and the event is dropped,
        // not retried.
        try {
            LogUploadTask task = new LogUploadTask(callPoint, eventType, extraParams);
            int poolSize = ThreadPoolHelper.CORE_POOL_SIZE;
            TaskExecutors.pool.execute(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * requestType only selects eventType through EventTypeUtils, and "type" is always "7"
     * regardless of the arguments.
     */
    public static JSONObject buildEventJson(int requestType, int bizType, String reqId, Map extra) {
        JSONObject json = null;
        try {
            json = new JSONObject();
            putIfNotEmpty(json, "reqId", reqId);
            // A bizType of 0 throws NullPointerException, which sneakyThrow passes to the caller,
            // so no JSON is returned.
            if (bizType == 0) {
                throw new NullPointerException();
            }
            putIfNotEmpty(json, "type", String.valueOf(7));
            putIfNotEmpty(json, "appId", AdSettings.getAppId());
            putIfNotEmpty(json, "sdkVersion", ValnoLixAdSdk.getVersionName());
            putIfNotEmpty(json, "packageName", AppUtils.getPackageName(ValnoLixAdSdk.getAppContext()));

            // deviceId comes from a non-empty AdSettings.p first. Otherwise, when OaidManager2 has
            // an instance and AdSettings.g is true, it comes from DeviceInfo.model, loaded once
            // from the "last_oaid_encode" preference that OaidSaveTask writes. Failing both, the
            // key is omitted.
            String adOaid = "";
            if (!JsonUtils.isNullString(AdSettings.p)) {
                adOaid = AdSettings.p;
            } else {
                OaidManager2 oaidManager;
                // The shared instance is read under the class lock; if it is absent, init runs
                // before getInstance so the lookup can succeed.
                synchronized (OaidManager2.class) {
                    oaidManager = OaidManager2.instance;
                }
                if (oaidManager == null) {
                    OaidManager2.init(ValnoLixAdSdk.getAppContext());
                    oaidManager = OaidManager2.getInstance();
                }
                if (oaidManager != null) {
                    if (AdSettings.g) {
                        if (JsonUtils.isNullString(DeviceInfo.model)) {
                            DeviceInfo.model = Cryptor.decode(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_oaid_encode"));
                        }
                        adOaid = DeviceInfo.model;
                    }
                }
            }
            putIfNotEmpty(json, "deviceId", adOaid);
            String brand = getBrand();
            putIfNotEmpty(json, "brand", brand);

            // NetStateUtil reports failure as "-1", which still parses, so networkType is -1
            // rather than missing; a non-numeric string is skipped.
            String connectionType = NetStateUtil.getNetworkType();
            if (!JsonUtils.isNullString(connectionType)) {
                try {
                    int typeInt = Integer.parseInt(connectionType);
                    json.put("networkType", typeInt);
                } catch (Exception e) {
                }
            }
            json.put("eventType", EventTypeUtils.getEventType(requestType));

            long clientTime = System.currentTimeMillis();
            putIfNotEmpty(json, "clientTime", String.valueOf(clientTime));

            // Extra entries cannot replace reqId, type, networkType, eventType or clientTime, but
            // other keys such as appId or deviceId are overwritten by a non-empty value.
            if (extra != null && !extra.isEmpty()) {
                Set<Map.Entry<String, String>> entries = extra.entrySet();
                for (Map.Entry<String, String> entry : entries) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (JsonUtils.isNullString(key) || JsonUtils.isNullString(value)
                            || "reqId".equals(key) || "type".equals(key)
                            || "networkType".equals(key) || "eventType".equals(key)
                            || "clientTime".equals(key)) {
                        continue;
                    }

                    // These keys are sent as JSON numbers; e.g. matType "3" from buildAdParams
                    // becomes 3, while a non-numeric value is dropped without error.
                    if ("matType".equals(key) || "advertType".equals(key)
                            || "trafficGroupId".equals(key) || "adSourceId".equals(key)
                            || "adSourceType".equals(key) || "adnId".equals(key)) {
                        if (!JsonUtils.isNullString(value)) {
                            try {
                                int i = Integer.parseInt(value);
                                json.put(key, i);
                            } catch (Exception e) {
                            }
                        }
                        continue;
                    }
                    putIfNotEmpty(json, key, value);
                }
            }
        } catch (Throwable e) {
            // Any failure, including a checked JSONException, reaches the caller unchanged.
            throw sneakyThrow(e);
        }
        return json;
    }

    public static void putIfNotEmpty(JSONObject json, String key, String value) throws JSONException {
        if (!JsonUtils.isNullString(value)) {
            json.put(key, value);
        }
    }

    /**
     * Either branch returns DeviceInfo.deviceId, filled from Build.BRAND the first time it is
     * blank; later calls reuse that cached value.
     */
    public static String getBrand() {
        OaidManager2 oaidManager;
        synchronized (OaidManager2.class) {
            oaidManager = OaidManager2.instance;
        }
        String brand = "";
        if (oaidManager != null) {
            if (JsonUtils.isNullString(DeviceInfo.deviceId)) {
                DeviceInfo.deviceId = Build.BRAND;
            }
            brand = DeviceInfo.deviceId;
        } else {
            if (JsonUtils.isNullString(DeviceInfo.deviceId)) {
                DeviceInfo.deviceId = Build.BRAND;
            }
            brand = DeviceInfo.deviceId;
        }
        return brand;
    }

    // Rethrows any throwable unchanged, including checked ones
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
