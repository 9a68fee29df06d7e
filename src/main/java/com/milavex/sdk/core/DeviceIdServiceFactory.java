/*
 * Chooses and caches a DeviceIdSupplier for the running device. getIdService checks Build
 * manufacturer, brand and display values plus system properties in a fixed order and builds the
 * first matching vendor supplier. When there is none, or it reports itself unavailable, the code
 * falls back to a generic supplier, then NoopDeviceIdHost, then UnsupportedCallback. The result is
 * kept in a static field, so later calls return it without probing again.
 */
package com.milavex.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

public abstract class DeviceIdServiceFactory {
    /**
     * Supplier chosen by the first completed call, which every later call returns at once.
     */
    private static DeviceIdSupplier instance;

    public static DeviceIdSupplier getIdService(Context context) {
        DeviceIdSupplier deviceIdService;
        // A context that is not an Application is swapped for its application context; a null
        // context is passed on as it is.
        if (context != null && !(context instanceof Application)) {
            context = context.getApplicationContext();
        }
        DeviceIdSupplier deviceIdSupplier = instance;
        if (deviceIdSupplier != null) {
            return deviceIdSupplier;
        }
        String str = Build.MANUFACTURER;
        // The order of these checks decides the result when several rules match. For example, a
        // device with manufacturer XIAOMI that also has an EMUI property still gets the Xiaomi
        // supplier.
        if (str.equalsIgnoreCase("LENOVO") || Build.BRAND.equalsIgnoreCase("LENOVO") || Build.BRAND.equalsIgnoreCase("ZUK") || str.equalsIgnoreCase("MOTOLORA") || Build.BRAND.equalsIgnoreCase("MOTOLORA")) {
            deviceIdService = new LenovoDeviceIdSupplier(context);
        } else if (str.equalsIgnoreCase("MEIZU") || Build.BRAND.equalsIgnoreCase("MEIZU") || Build.DISPLAY.toUpperCase().contains("FLYME")) {
            deviceIdService = new MeizuDeviceIdSupplier(context);
        } else if (str.equalsIgnoreCase("NUBIA") || Build.BRAND.equalsIgnoreCase("NUBIA")) {
            deviceIdService = new NubiaDeviceIdSupplier(context);
        } else if (str.equalsIgnoreCase("XIAOMI") || Build.BRAND.equalsIgnoreCase("XIAOMI") || Build.BRAND.equalsIgnoreCase("REDMI") || !TextUtils.isEmpty(SystemProperties.get("ro.miui.ui.version.name", "")) || str.equalsIgnoreCase("BLACKSHARK") || Build.BRAND.equalsIgnoreCase("BLACKSHARK")) {
            deviceIdService = new XiaomiDeviceIdSupplier(context);
        } else if (str.equalsIgnoreCase("SAMSUNG") || Build.BRAND.equalsIgnoreCase("SAMSUNG")) {
            deviceIdService = new SamsungDeviceIdProvider(context);
        } else if (str.equalsIgnoreCase("VIVO") || Build.BRAND.equalsIgnoreCase("VIVO") || !TextUtils.isEmpty(SystemProperties.get("ro.vivo.os.version", ""))) {
            deviceIdService = new VivoOaidSupplier(context);
        } else if (str.equalsIgnoreCase("ASUS") || Build.BRAND.equalsIgnoreCase("ASUS")) {
            deviceIdService = new AsusOaidProvider(context);
        } else if (Build.BRAND.equalsIgnoreCase("HONOR")) {
            // The HONOR brand tries DeliveryHost first and switches to HmsDeviceIdSupplier when
            // DeliveryHost reports itself unavailable.
            deviceIdService = new DeliveryHost(context);
            if (!deviceIdService.isAvailable()) {
                deviceIdService = new HmsDeviceIdSupplier(context);
            }
        } else if (SystemProperties.isHarmonyOs() || !TextUtils.isEmpty(SystemProperties.get("ro.build.version.emui", ""))) {
            deviceIdService = new HmsDeviceIdSupplier(context);
        } else if (str.equalsIgnoreCase("OPPO") || Build.BRAND.equalsIgnoreCase("OPPO") || Build.BRAND.equalsIgnoreCase("REALME") || !TextUtils.isEmpty(SystemProperties.get("ro.build.version.opporom", "")) || str.equalsIgnoreCase("ONEPLUS") || Build.BRAND.equalsIgnoreCase("ONEPLUS")) {
            deviceIdService = new OppoDeviceIdSupplier(context);
        } else {
            // For the remaining devices, the Coolpad supplier is chosen when the package
            // com.coolpad.deviceidsupport is installed. getPackageInfo throwing, as it does for a
            // missing package, counts as absent.
            boolean hasCoolpadService;
            try {
                AppInfoHolder.getPackageManager().getPackageInfo("com.coolpad.deviceidsupport", 0);
                hasCoolpadService = true;
            } catch (Exception e) {
                hasCoolpadService = false;
            }
            if (hasCoolpadService) {
                deviceIdService = new CoolpadDeviceIdSupplier(context);
            } else if (SystemProperties.get("ro.odm.manufacturer", "").equalsIgnoreCase("PRIZE")) {
                deviceIdService = new PrizeDeviceIdSupplier(context);
            } else if (!TextUtils.isEmpty(SystemProperties.get("ro.build.freeme.label", ""))) {
                deviceIdService = new FreemeDeviceIdSupplier(context);
            } else {
                deviceIdService = null;
            }
        }
        // Stored even when null or unavailable; the fallback chain below then overwrites it.
        instance = deviceIdService;
        // Fallback chain: the generic supplier, else NoopDeviceIdHost if available, else
        // UnsupportedCallback. UnsupportedCallback is cached without any availability check.
        if (deviceIdService == null || !deviceIdService.isAvailable()) {
            DeviceIdSupplier genericDeviceIdSupplier = new GenericDeviceIdSupplier(context);
            if (!genericDeviceIdSupplier.isAvailable()) {
                NoopDeviceIdHost noopDeviceIdHost = new NoopDeviceIdHost(context);
                if (!noopDeviceIdHost.isAvailable()) {
                    genericDeviceIdSupplier = new UnsupportedCallback();
                } else {
                    genericDeviceIdSupplier = noopDeviceIdHost;
                }
            }
            instance = genericDeviceIdSupplier;
            return genericDeviceIdSupplier;
        }
        return instance;
    }
}
