/*
 * Decides whether the runtime ad provider can be used and, if so, loads its class through
 * RuntimeProbeDexManager. Both public methods require a configured adv channel and a loadable
 * class named by GDT_SDK_CLASS. loadProviderClasses then returns a one-element array holding the
 * provider class. It returns null, with a log line, whenever a check fails or loading throws.
 */
package com.milavex.sdk.base.common;

import android.text.TextUtils;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.base.utils.runtime.RuntimeProbeDexManager;

public final class RuntimeAdProviderLoader {
    private static final String GDT_PROVIDER_CLASS = "com.milavex.sdk.ad.GdtInitProvider";
    private static final String GDT_SDK_CLASS = "com.qq.e.comm.managers.GDTAdSdk";

    private RuntimeAdProviderLoader() {
    }

    public static Class<?>[] loadProviderClasses() {
        String adv = "gdt";
        if (TextUtils.isEmpty(adv)) {
            AdLog.info("RuntimeAdProviderLoader skip, ADV is empty");
            return null;
        }

        if (!RuntimeAdBridge.isAdvChannelConfigured()) {
            AdLog.info("RuntimeAdProviderLoader skip, adv channel config is empty, adv=" + adv);
            return null;
        }

        try {
            // The SDK class is probed first, so the provider is loaded only when that class is
            // present.
            if (isClassPresent(GDT_SDK_CLASS)) {
                // Loaded through RuntimeProbeDexManager rather than Class.forName. The log
                // includes its class loader to show which one supplied it.
                Class<?> providerClass = RuntimeProbeDexManager.loadClass(GDT_PROVIDER_CLASS);
                AdLog.info("RuntimeAdProviderLoader loaded gdt provider: " + providerClass
                        + ", loader=" + providerClass.getClassLoader());
                return new Class[]{
                        providerClass
                };
            }
            AdLog.info("RuntimeAdProviderLoader skip, gdt sdk class missing");
            return null;
        } catch (Throwable t) {
            AdLog.info("RuntimeAdProviderLoader load provider failed: " + adv, t);
        }

        AdLog.info("RuntimeAdProviderLoader no provider for adv=" + adv);
        return null;
    }

    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class, so its static initializers run during this
            // probe. Any Throwable counts as absent.
            Class.forName(className);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Applies the same two checks as loadProviderClasses without loading the provider class.
     */
    public static boolean isSupported() {
        if (!RuntimeAdBridge.isAdvChannelConfigured()) {
            return false;
        }
        return isClassPresent(GDT_SDK_CLASS);
    }
}
