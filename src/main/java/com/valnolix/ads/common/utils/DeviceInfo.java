/*
 * Gathers device facts for ad requests. Most getters read a value on first call, keep it in a
 * static field and return the kept value after that, using 0 or null to mean "not read yet".
 * Values are read once per process, so later rotation or configuration changes are not seen. The
 * operator lookup obeys the host's AdSettings switch, and the user agent is kept on
 * UserAgentManager rather than here.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.core.AdSettings;

public final class DeviceInfo {
    public static int sdkVersion;
    public static int screenHeight;
    public static int screenWidth;

    public static String androidId;

    public static String deviceId = "";

    public static String userAgent = "";

    public static String osVersion;

    public static String model = "";

    public static String networkType = "";

    public static float density;

    public static String appVersion = "";

    public static int getSdkVersion() {
        // SDK_INT is never 0, so the platform is read only on the first call.
        if (sdkVersion == 0) {
            sdkVersion = Build.VERSION.SDK_INT;
        }
        return sdkVersion;
    }

    public static int getOperatorType(Context context) {
        String IMSI = null;
        // When the host has turned off SIM reads, the operator string it gave in
        // AdSettings.simOperator is used instead, and it may be null.
        if (!AdSettings.canReadSimOperator) {
            IMSI = AdSettings.simOperator;
        } else {
            try {
                TelephonyManager telManager = null;
                if (context == null) {
                    telManager = null;
                } else {
                    telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
                if (telManager != null) {
                    // getSimOperator returns the MCC+MNC digits, such as "46000". Any exception
                    // here leaves IMSI null, which gives code 4.
                    IMSI = telManager.getSimOperator();
                }
            } catch (Exception ignored) {

            }
        }

        // Code 4 is the default for a null or unmatched operator, so "310260" gives 4, "46001"
        // gives 2 and "46011" gives 3.
        int code = 4;
        try {
            if (IMSI != null) {
                // china mobile code
                if (IMSI.equals("46000") || IMSI.equals("46002") || IMSI.equals("46004") || IMSI.equals("46007")) {
                    code = 1;
                }
                // china unicom code
                else if (IMSI.equals("46001") || IMSI.equals("46006") || IMSI.equals("46009")) {
                    code = 2;
                }
                // china telecom code
                else if (IMSI.equals("46003") || IMSI.equals("46005") || IMSI.equals("46011")) {
                    code = 3;
                }
            }
        } catch (Exception ignored) {
        }
        return code;
    }

    public static float getDensity(Context context) {
        try {
            // Caches densityDpi (for example 480), not the scale factor. The 1.5f fallback is used
            // when the read throws, for example with a null context, and is not cached, so the
            // next call tries again.
            if (density == 0) {
                density = context.getResources().getDisplayMetrics().densityDpi;
            }
            return density;
        } catch (Exception ignored) {
        }
        return 1.5f;
    }

    public static int getScreenSizeType(Context context) {
        // large or xlarge screen layouts count as tablets
        return (context.getResources().getConfiguration().screenLayout & 0xf) >= 3 ? 2 : 1;
    }

    public static int getScreenHeight(Context context) {
        // The first reading is kept. If height 2340 is read in portrait, it is still returned
        // after the device rotates.
        if (screenHeight == 0) {
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        }
        return screenHeight;
    }

    public static int getScreenWidth(Context context) {
        if (screenWidth == 0) {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        }
        return screenWidth;
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int result = 0;
        // Looks up the platform dimen. An id of 0 means it was not found, and the result stays 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getUserAgent(Context context) {
        UserAgentManager manager = UserAgentManager.getInstance();
        // The stored encrypted copy is decrypted only when the manager holds no value. The result
        // is then kept on the manager for later calls.
        if (TextUtils.isEmpty(manager.userAgent)) {
            manager.userAgent = Cryptor.decrypt(context.getSharedPreferences("valnolix_sp", 0)
                    .getString("userAgent_encode", ""));
        }
        return manager.userAgent;
    }

    public static String getAndroidId(Context context) {
        // null means not read yet. A lookup that throws stores "" so it is not tried again, while
        // a null context leaves the field null so a later call can still read it.
        if (androidId == null && context != null) {
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {
                androidId = "";
            }
        }
        return androidId;
    }
}
