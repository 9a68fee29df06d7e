/*
 * Reads the device's current connectivity through the ConnectivityManager of the SDK's application
 * context, logging failures through AdLog instead of throwing. getNetworkType encodes the active
 * network as a numeric string that buildEventJson parses, and isWifi checks only the active
 * network's type.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.ValnoLixAdSdk;

public final class NetStateUtil {

    private static final String TAG = "NetStateUtil";

    /**
     * Returns null when the SDK has no context or the lookup throws, so callers must check for
     * null.
     */
    public static ConnectivityManager getConnectivityManager() {
        try {
            Context context = ValnoLixAdSdk.getAppContext();
            if (context == null) {
                AdLog.error(TAG, "getConnectivityManager: context is null");
                return null;
            }
            return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            AdLog.error(TAG, "getConnectivityManager error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns "-1" for no context, no manager, no connected network, a type other than Wi-Fi (1)
     * or mobile (0), or any exception; e.g. Wi-Fi gives "6" and mobile subtype 13 gives "4".
     */
    public static String getNetworkType() {
        try {
            Context context = ValnoLixAdSdk.getAppContext();
            if (context == null) {
                AdLog.error(TAG, "getNetworkType: context is null");
                return "-1";
            }
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                AdLog.error(TAG, "getNetworkType: ConnectivityManager is null");
                return "-1";
            }
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getType() == 1) {
                    return "6";
                } else if (networkInfo.getType() == 0) {
                    // A mobile subtype missing from these cases, such as 0, leaves the switch and
                    // reaches the final "-1".
                    switch (networkInfo.getSubtype()) {
                        case 1:
                        case 2:
                        case 4:
                        case 7:
                        case 11:
                        case 16:
                            return "2";
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 9:
                        case 10:
                        case 12:
                        case 14:
                        case 15:
                        case 17:
                            return "3";
                        case 13:
                        case 18:
                        case 19:
                            return "4";
                        case 20:
                            return "5";
                    }
                } else {
                    return "-1";
                }
            } else {
                return "-1";
            }
        } catch (Exception e) {
            AdLog.error(TAG, "getNetworkType error: " + e.getMessage());
        }
        return "-1";
    }

    /**
     * Unlike getNetworkType, this does not require isConnected, so an active Wi-Fi network that is
     * still connecting counts as Wi-Fi.
     */
    public static boolean isWifi() {
        try {
            ConnectivityManager connectivity = getConnectivityManager();
            if (connectivity == null) {
                return false;
            } else {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                return info != null && info.getType() == 1;
            }
        } catch (Exception e) {
            AdLog.error(TAG, "isWIFI error: " + e.getMessage());
        }
        return false;
    }
}
