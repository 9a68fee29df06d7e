/*
 * Starts the runtime ad SDK through RuntimeAdBridge once the SDK instance, its context, its config
 * and an app id are all present. If any of these is missing it returns false early. The wrapped
 * callback records a successful init with CrashReporter, tagged with elapsed time and SDK version,
 * and then passes the result on. Failures are passed through without tracking.
 */
package com.milavex.sdk.base.common;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.api.MilaVexSdkConfig;
import com.milavex.sdk.core.CrashReporter;
import com.milavex.sdk.base.models.point.PointAd;
import com.milavex.sdk.share.common.mta.PointEntitySuper;

import org.json.JSONObject;

public class MilaVex2Initializer {

    public static boolean init(RuntimeAdBridge.InitCallback callback) {
        // These early checks run before initAdSdk, so a false return from them means the bridge
        // was never called.
        if (MilaVexSdk.getInstance() == null || MilaVexSdk.getInstance().getContext() == null) {
            return false;
        }

        MilaVexSdkConfig config = MilaVexSdk.getInstance().getSdkConfig();

        if (config == null) {
            return false;
        }

        String appId = RuntimeAdBridge.getAppId();
        // An empty app id is treated the same as a missing one.
        if (appId == null || appId.isEmpty()) {
            return false;
        }

        // Captured before initAdSdk so the reported time covers the whole wait until onSuccess.
        // For example, a start at 1000 ms and success at 1350 ms give ts 350.
        final long startTime = System.currentTimeMillis();
        return RuntimeAdBridge.initAdSdk(new RuntimeAdBridge.InitCallback() {
            @Override
            public void onSuccess(String version) {
                // attachTimingExtra receives whatever object track hands the lambda and alters it
                // only when it is a PointAd.
                CrashReporter.track("adv_init", "", null, null,
                        obj -> attachTimingExtra(startTime, version, obj));
                if (callback != null) {
                    callback.onSuccess(version);
                }
            }

            @Override
            public void onFail(int code, int subCode, String errorMsg) {
                if (callback != null) {
                    callback.onFail(code, subCode, errorMsg);
                }
            }

            // 为初始化打点附加耗时和 SDK 版本
            private static void attachTimingExtra(long startTime, String version, Object obj) {
                // Objects of any other type are left untouched.
                if (obj instanceof PointAd) {
                    try {
                        PointEntitySuper p = (PointAd) obj;
                        JSONObject ext = new JSONObject();
                        ext.put("ts", System.currentTimeMillis() - startTime);
                        // A null version is stored as "", so the field always holds a string.
                        ext.put("sdk_ver", version == null ? "" : version);
                        ext.put("adv", "gdt");
                        p.setExt_string(ext.toString());
                    } catch (Exception ignored) {
                    }
                }
            }
        });
    }
}
