/*
 * Keeps an application context in a lazily created singleton and returns the MD5 of the OAID,
 * memoised in DeviceInfo fields. getOaid works without init. When AdSettings disables it, it
 * returns an empty string. Otherwise it reuses the cached hash, or restores the raw value from the
 * stored encrypted preference, hashes it and caches both.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;

import com.valnolix.ads.common.cryptor.Cryptor;
import com.valnolix.ads.common.cryptor.Md5Utils;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.ValnoLixAdSdk;

public final class OaidManager2 {

    // 单例实例
    public static volatile OaidManager2 instance;

    public final Context appContext;

    public OaidManager2(Context context) {
        this.appContext = context;
    }

    // 同步初始化方法
    public static void init(Context context) {
        if (instance == null) {
            synchronized (OaidManager2.class) {
                // 双重检查锁定
                if (instance == null) {
                    // getSafeContext stores the application context, so passing an Activity does
                    // not keep that Activity. Only the first call's context is kept.
                    instance = new OaidManager2(AppUtils.getSafeContext(context));
                }
            }
        }
    }

    // OAID获取方法
    public static String getOaid() {
        if (!AdSettings.enableOaid) {
            return "";
        }

        if (JsonUtils.isNullString(DeviceInfo.oaidMd5)) {
            if (JsonUtils.isNullString(DeviceInfo.oaid)) {
                DeviceInfo.oaid = Cryptor.decrypt(PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "last_oaid_encode"));
            }
            if (!JsonUtils.isNullString(DeviceInfo.oaid)) {
                // MD5 计算
                DeviceInfo.oaidMd5 = Md5Utils.md5(DeviceInfo.oaid);
            }
        }
        return DeviceInfo.oaidMd5;
    }

    /**
     * 线程安全的单例获取方法
     */
    public static synchronized OaidManager2 getInstance() {
        return instance;
    }
}
