/*
 * Keeps one lazily created OaidHelper and handles the OAID supplier given to it. onSupport reads
 * the OAID from the supplier by reflection and, if it is not empty, queues an OaidUpdateTask on
 * the shared executor with the cached SDK version. getSdkVersion fills that cached sdkVersion from
 * MdidSdkHelper, so it must run first for a version to be passed along.
 */
package com.evvolin.ssp.ad;

import android.text.TextUtils;

import com.bun.miitmdid.core.MdidSdkHelper;

import java.lang.reflect.Field;

public class OaidHelper {
    public static OaidHelper instance;
    public le appIdsUpdater;

    private OaidHelper() {
    }

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static OaidHelper getInstance() {
        if (instance == null) {
            instance = new OaidHelper();
        }
        return instance;
    }

    public static void onSupport(OaidHelper oaidHelper, Object obj) {
        String str;
        if (obj == null) {
            str = "onSupport: supplier is null";
        } else {
            AppIdsUpdater updater = oaidHelper.appIdsUpdater;
            if (updater != null) {
                Class<?> cls = obj.getClass();
                String oaid = "";
                try {
                    // The method is looked up by name, so any supplier class with a no-argument
                    // getOAID works; on failure oaid stays empty.
                    Object invoke = cls.getMethod("getOAID", new Class[0]).invoke(obj, new Object[0]);
                    if (invoke != null) {
                        oaid = (String) invoke;
                    }
                } catch (Throwable th) {
                    Logger.error("getOAID invoke failed: " + th.getMessage());
                }
                String str2 = "OAID: " + oaid;
                Logger.debug("onSupport ids:\n" + str2);
                String version = sdkVersion;
                // An empty OAID, whether from a null result or a failed call, is only logged and
                // no task is queued.
                if (!TextUtils.isEmpty(oaid)) {
                    ThreadPools.init();
                    ThreadPools.executor.execute(new OaidUpdateTask(updater, version, oaid));
                    return;
                }
                return;
            }
            str = "onSupport: appIdsUpdater is null";
        }
        Logger.error(str);
    }

    public static String sdkVersion;

    public static String getSdkVersion() {
        try {
            Field declaredField = MdidSdkHelper.class.getDeclaredField("SDK_VERSION");
            sdkVersion = (String) declaredField.get(null);
        } catch (Throwable e) {
            e.printStackTrace();
            // Fallback when SDK_VERSION is missing or unreadable: the integer code is stored as
            // text, so a code of 1 becomes "1".
            try {
                Field declaredField2 = MdidSdkHelper.class.getDeclaredField("SDK_VERSION_CODE");
                int intValue = ((Integer) declaredField2.get(null)).intValue();
                sdkVersion = "" + intValue;
            } catch (Throwable e2) {
                e2.printStackTrace();
                // When both fields fail, "unknown" is returned, but sdkVersion keeps whatever
                // value it had before.
                return "unknown";
            }
        }
        return sdkVersion;
    }
}
