package com.valnolix.ads.common.utils;

import android.content.Context;

public final class PrefsReader {
    /**
     * Reads a string from "valnolix_sp". A missing key yields "".
     */
    public static String readPref(Context context, String key) {
        return context.getSharedPreferences("valnolix_sp", 0).getString(key, "");
    }
}
