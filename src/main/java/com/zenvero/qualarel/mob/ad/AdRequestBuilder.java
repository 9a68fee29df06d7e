package com.zenvero.qualarel.mob.ad;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.util.DeviceUtils;

import config.AdConfig;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import log.DebugLog2;
import log.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import qualarel.support.DensityUtil;
import qualarel.support.DeviceInfo;
import qualarel.support.Md5Utils;
import qualarel.support.SpStore;

/**
 * 构建设备信息与请求参数
 */
public abstract class AdRequestBuilder {
    /**
     * 构建初始化所需的设备信息
     *
     * @return Data
     */
    public static JSONObject buildDeviceInfo(Application app, String appId) {
        // Always returns an object, never null. An exception stops filling and the partial object
        // is returned. org.json drops a key whose value is null, so a null ID leaves its key out.
        JSONObject paramss = new JSONObject();
        try {
            paramss.put("appId", appId);
            // Same literal as sdk_version in buildBidRequest.
            paramss.put("sdkver", "1.9.7");
            paramss.put("package", app.getPackageName());
            paramss.put("imei", DeviceUtils.getImei(app));
            // An MD5 is computed only for a non-empty IMEI; otherwise the field is an empty string
            // so the key exists.
            if (!TextUtils.isEmpty(DeviceUtils.getImei(app))) {
                paramss.put("imei_md5", Md5Utils.md5(DeviceUtils.getImei(app)));
            } else {
                paramss.put("imei_md5", "");
            }
            paramss.put("android_id", DeviceUtils.getAndroidId(app));
            paramss.put("oaid", DeviceUtils.getOaid());
            if (!TextUtils.isEmpty(DeviceUtils.getOaid())) {
                paramss.put("oaid_md5", Md5Utils.md5(DeviceUtils.getOaid()));
            } else {
                paramss.put("oaid_md5", "");
            }
            paramss.put("ipv4", DeviceUtils.getIpv4());
            paramss.put("ua", DeviceUtils.getUserAgent(app));
            paramss.put("model", Build.MODEL);
        } catch (Throwable e) {
            ErrorLogger.logError("AdRequest", e);
        }
        return paramss;
    }


    /**
     * 竞价请求参数
     *
     * @return Data
     */
    public static JSONObject buildBidRequest(
            Context context,
            String bidRequestId,
            String spaceId,
            BidRequestEntity.SpaceScene spaceScene,
            int adWidth,
            int adHeight) {
        BidRequestEntity bidRequestEntity = new BidRequestEntity();
        bidRequestEntity.apiVersion = "2"; // api_version

        bidRequestEntity.requestId = bidRequestId; // request_id

        BidRequestEntity.Media media = new BidRequestEntity.Media(); // media
        BidRequestEntity.App app = new BidRequestEntity.App(); // app
        // With configured app info, package, version and name come from DeviceUtils keys.
        // Otherwise package and version come from PackageManager and stay null if the lookup
        // fails. The app name always comes from DeviceUtils, under a key chosen by the flag.
        if (AdConfig.useConfiguredAppInfo) {
            app.packageName = DeviceUtils.getAppInfo("app_package");
        } else {
            String packageName = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                packageName = packageInfo.packageName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            app.packageName = packageName;
        }
        if (AdConfig.useConfiguredAppInfo) {
            app.appVersion = DeviceUtils.getAppInfo("ver"); // app_version
        } else {
            String versionName = null;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }
            app.appVersion = versionName;

        }

        if (AdConfig.useConfiguredAppInfo) {
            app.appName = DeviceUtils.getAppInfo("app_name");// app_name
        } else {
            app.appName = DeviceUtils.getAppInfo("local_app_name");// app_name
        }


        BidRequestEntity.AcceptNetworkProtocol acceptNetworkProtocol;
        try {
            // If the manifest allows cleartext traffic, all protocols are accepted, otherwise
            // https only. If the lookup fails, all are accepted.
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0) {
                acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.all;
            } else {
                acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.https;
            }
        } catch (Exception e) {
            e.printStackTrace();
            acceptNetworkProtocol = BidRequestEntity.AcceptNetworkProtocol.all;
        }
        app.acceptNetworkProtocol = acceptNetworkProtocol;

        media.app = app;
        bidRequestEntity.media = media;// media
        media.appId = (String) DeviceUtils.cache.get("appid"); // sdk_app_id


        media.sdkVersion = "1.9.7"; // sdk_version

        BidRequestEntity.Device device = new BidRequestEntity.Device(); // device
        // Masking keeps only the size bits. LARGE and XLARGE count as pad, SMALL and NORMAL as
        // mobile.
        device.deviceType = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? BidRequestEntity.DeviceType.pad : BidRequestEntity.DeviceType.mobile;// device_type
        device.osType = BidRequestEntity.OsType.android; // os_type
        device.osVersion = Build.VERSION.RELEASE;// os_version
        device.model = Build.MODEL;// model
        device.brand = Build.BRAND;// brand
        device.hmsVersion = DeviceUtils.getHmsVersion(context);// hms_version
        device.appStoreVersion = DeviceUtils.getAppStoreVersion(context); // 应用商店版本号
        // Raw pixels of the current display metrics, so they follow the current orientation.
        device.screenWidth = context.getResources().getDisplayMetrics().widthPixels;// screen_width
        device.screenHeight = context.getResources().getDisplayMetrics().heightPixels;// screen_height

        device.deviceIds = new BidRequestEntity.DeviceIds(); // device_ids
        device.deviceIds.imei = DeviceUtils.getImei(context); // imei
        // Each MD5 is set only for a non-empty ID; otherwise it keeps the entity default.
        if (!TextUtils.isEmpty(DeviceUtils.getImei(context))) {
            device.deviceIds.imeiMd5 = Md5Utils.md5(device.deviceIds.imei);// imei_md5
        }

        device.deviceIds.androidId = DeviceUtils.getAndroidId(context); // android_id
        if (!TextUtils.isEmpty(DeviceUtils.getAndroidId(context))) {
            device.deviceIds.androidIdMd5 = Md5Utils.md5(device.deviceIds.androidId); // android_id_md5
        }

        device.deviceIds.oaid = DeviceUtils.getOaid(); // oaid
        if (!TextUtils.isEmpty(DeviceUtils.getOaid())) {
            device.deviceIds.oaidMd5 = Md5Utils.md5(device.deviceIds.oaid); // oaid_md5
        }
        device.deviceIds.mac = DeviceUtils.getMac(context); // mac

        // When collection is off the list stays null and toJson omits installed_packages.
        if (AdConfig.collectInstalledPackages) {
            device.installedPackages = DeviceUtils.getInstalledPackages(context); // installed_packages
        }

        // This value only decides whether geo is sent at all; geo is reassigned below.
        String geo = DeviceUtils.getLocationInfo(context);
        if (!TextUtils.isEmpty(geo)) {
            BidRequestEntity.Geo location = new BidRequestEntity.Geo(); // geo
            try {
                boolean hasCustomGeo = false;
                // Source order: custom_geo param, then stored custom_geo, then cached geo, then
                // the live location. A custom value counts only if it contains a comma, and all
                // are read as "lat,lng". For example, "31.2,121.5" gives lat 31.2 and lng 121.5.
                if (!AdConfig.disableCustomGeo) {
                    geo = DeviceUtils.getCustomParam("custom_geo");
                    if (TextUtils.isEmpty(geo)) {
                        geo = (String) SpStore.get("custom_geo", "");
                    }
                    if (TextUtils.isEmpty(geo)) {
                        geo = "";
                    }
                    if (!TextUtils.isEmpty(geo) && geo.contains(",")) {
                        hasCustomGeo = true;
                    }
                }
                if (hasCustomGeo) {
                    String[] geoArray = geo.split(",");
                    location = new BidRequestEntity.Geo();
                    location.lat = Double.parseDouble(geoArray[0]);
                    location.lng = Double.parseDouble(geoArray[1]);
                } else {
                    geo = (String) DeviceUtils.cache.get("geo");
                    // A null means no cached value. An empty live location is not cached, so it is
                    // fetched again on the next call.
                    if (geo == null) {
                        geo = DeviceInfo.getLocation(context);
                        if (!TextUtils.isEmpty(geo)) {// 获取位置信息
                            DeviceUtils.putCache("geo", geo);// 保存位置
                            if (geo.contains(",")) {
                                String[] geoArray = geo.split(",");
                                location = new BidRequestEntity.Geo();
                                location.lat = Double.parseDouble(geoArray[0]);
                                location.lng = Double.parseDouble(geoArray[1]);
                            }
                        }
                    } else if (geo.contains(",")) {
                        String[] geoArray = geo.split(",");
                        location = new BidRequestEntity.Geo();
                        location.lat = Double.parseDouble(geoArray[0]);
                        location.lng = Double.parseDouble(geoArray[1]);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logError("DeviceUtils", e);
            }
            // A parse failure is caught and logged, and the Geo built above is still attached. It
            // is then whatever Geo holds with no fields set.
            device.geo = location;
        }

        device.userAgent = DeviceUtils.getUserAgent(context); // user_agent
        BidRequestEntity.Network network = new BidRequestEntity.Network();// network
        network.connectType = DeviceInfo.getNetworkType(context).value; // connect_type
        int carrier = 0;
        String carrierStr = DeviceInfo.getCarrier(context);
        try {
            // An empty or non-numeric carrier string gives carrier 0.
            if (!TextUtils.isEmpty(carrierStr)) {
                carrier = Integer.parseInt(carrierStr);
            }
        } catch (NumberFormatException ignored) {
        }
        network.carrier = carrier; // carrier
        String ipv4 = DeviceUtils.getIpv4(); // ipv4
        network.ipv4 = ipv4;
        List<String> ipv6List = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                    for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                        InetAddress address = interfaceAddress.getAddress();
                        // Check if it's an IPv6 address
                        if (address instanceof Inet6Address) {
                            ipv6List.add(address.getHostAddress());
                        }
                    }
                }
            }
            if (!ipv6List.isEmpty()) {
                ipv6List.get(0);
            }
        } catch (SocketException e) {
            DebugLog2.error("QUALAREL", "Error getting IPv6 addresses", e);
        } catch (Exception e) {
            DebugLog2.error("QUALAREL", "Unexpected error getting IPv6 addresses", e);
        }
        device.network = network;// network
        // Divides by 1024 and truncates to int. totalMemory is the current Java heap size in
        // bytes, so 268435456 becomes 262144.
        device.systemDiskSize = (int) (DeviceInfo.getTotalDiskSize() / 1024);// system_disk_size
        device.systemAvailableSize = (int) (DeviceInfo.getAvailableDiskSize() / 1024);// system_available_size
        device.systemMemorySize = (int) (Runtime.getRuntime().totalMemory() / 1024);// system_memory_size
        device.bootMark = DeviceUtils.getBootMark(); // boot_mark
        device.updateMark = DeviceUtils.getUpdateMark(); // update_mark
        // birth_time is nanoseconds since boot, and update_time is the build time in epoch
        // milliseconds.
        device.birthTime = SystemClock.elapsedRealtimeNanos() + ""; // birth_time
        device.updateTime = Build.TIME + ""; // update_time
        // Wall clock minus time since boot gives the boot instant. For example, 1000000 - 400000 =
        // 600000 ms.
        device.bootTime = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) + ""; // boot_time
        device.language = Locale.getDefault().getLanguage(); // language

        bidRequestEntity.device = device; // device

        BidRequestEntity.Impression impression = new BidRequestEntity.Impression(); // impression
        impression.spaceId = spaceId; // space_id
        impression.spaceScene = spaceScene; // space_scene
        impression.query = ""; // query
        impression.bidType = BidRequestEntity.BidType.cpm; // bid_type
        impression.offsets = Collections.singletonList(0);
        // offsets

        impression.supportInteraction = Arrays.asList(
                BidRequestEntity.InteractionType.deeplink,
                BidRequestEntity.InteractionType.landing_url);
        // support_interaction
        impression.supportAdStyle = Arrays.asList(
                BidRequestEntity.AdStyle.any_image,
                BidRequestEntity.AdStyle.any_video);
        // support_ad_style

        if (spaceScene != BidRequestEntity.SpaceScene.feeds) {
            // 非信息流使用屏幕宽高
            impression.width = device.screenWidth;// w
            // Outside feeds, adWidth and adHeight are ignored and the impression takes the full
            // screen size.
            impression.height = device.screenHeight;// h
        } else {
            // 信息流优先使用传入的宽高
            if (adWidth > 0) {
                // Feeds treat adWidth and adHeight as dp converted to pixels. A non-positive value
                // falls back to the screen size.
                impression.width = DensityUtil.dpToPx(context, adWidth);
            } else {
                impression.width = device.screenWidth;
            }
            if (adHeight > 0) {
                impression.height = DensityUtil.dpToPx(context, adHeight);
            } else {
                impression.height = device.screenHeight;
            }
        }

        bidRequestEntity.impressions = Collections.singletonList(impression);// impression

        try {
            return toJson(bidRequestEntity);
        } catch (Throwable ex) {
            ErrorLogger.logError("AdRequest", ex);
        }

        return new JSONObject();
    }

    /**
     * Every enum is sent by ordinal, so reordering constants in BidRequestEntity changes the
     * values on the wire. media, app, device, deviceIds, network and impressions must be non-null.
     * Any exception stops filling and returns the partial object.
     */
    public static JSONObject toJson(BidRequestEntity bidRequestEntity) {
        // 创建根对象
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("api_version", bidRequestEntity.apiVersion);
            jsonObject.put("request_id", bidRequestEntity.requestId);
            // 处理 Media 对象
            JSONObject mediaJson = new JSONObject();
            // 创建 app 对象
            JSONObject appJson = new JSONObject();
            appJson.put("package_name", bidRequestEntity.media.app.packageName);
            appJson.put("app_version", bidRequestEntity.media.app.appVersion);
            appJson.put("app_name", bidRequestEntity.media.app.appName);
            appJson.put("accept_network_protocol", bidRequestEntity.media.app.acceptNetworkProtocol.ordinal()); // 对象 转为 int
            mediaJson.put("app", appJson);
            mediaJson.put("app_id", bidRequestEntity.media.appId);
            mediaJson.put("sdk_version", bidRequestEntity.media.sdkVersion);
            jsonObject.put("media", mediaJson);

            // 创建 Device 对象
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("device_type", bidRequestEntity.device.deviceType.ordinal()); // 对象 转为 int
            deviceJson.put("os_type", bidRequestEntity.device.osType.ordinal()); // 对象 转为 int
            deviceJson.put("os_version", bidRequestEntity.device.osVersion);
            deviceJson.put("model", bidRequestEntity.device.model);
            deviceJson.put("brand", bidRequestEntity.device.brand);
            deviceJson.put("hms_version", bidRequestEntity.device.hmsVersion);
            deviceJson.put("appStore_version", bidRequestEntity.device.appStoreVersion);

            deviceJson.put("screen_width", bidRequestEntity.device.screenWidth);
            deviceJson.put("screen_height", bidRequestEntity.device.screenHeight);
            if (bidRequestEntity.device.installedPackages != null) {
                JSONArray packageArray = new JSONArray();
                for (String value : bidRequestEntity.device.installedPackages) {
                    packageArray.put(value); // 将值添加到数组中
                }
                deviceJson.put("installed_packages", packageArray);
            }
            if (bidRequestEntity.device.geo != null) {
                JSONObject geo = new JSONObject();
                geo.put("lat", bidRequestEntity.device.geo.lat);
                geo.put("lng", bidRequestEntity.device.geo.lng);
                deviceJson.put("geo", geo);
            }

            deviceJson.put("user_agent", bidRequestEntity.device.userAgent);

            // 创建 Device_ids 对象
            JSONObject deviceIdsJson = new JSONObject();
            // imei and imei_md5 are written only when imei is non-empty. android_id and oaid are
            // always put, and a null one drops its key.
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.imei)) { // imei只有值时才存在
                deviceIdsJson.put("imei", bidRequestEntity.device.deviceIds.imei);
                deviceIdsJson.put("imei_md5", bidRequestEntity.device.deviceIds.imeiMd5);
            }
            deviceIdsJson.put("android_id", bidRequestEntity.device.deviceIds.androidId);
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.androidId)) {
                deviceIdsJson.put("android_id_md5", bidRequestEntity.device.deviceIds.androidIdMd5);
            }
            deviceIdsJson.put("oaid", bidRequestEntity.device.deviceIds.oaid);
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.oaid)) {
                deviceIdsJson.put("oaid_md5", bidRequestEntity.device.deviceIds.oaidMd5);
            }
            // mac goes on the device object, not inside device_ids.
            if (!TextUtils.isEmpty(bidRequestEntity.device.deviceIds.mac)) {
                deviceJson.put("mac", bidRequestEntity.device.deviceIds.mac);
            }
            deviceJson.put("device_ids", deviceIdsJson);

            // 创建 Network 对象
            JSONObject networkJson = new JSONObject();
            networkJson.put("connect_type", bidRequestEntity.device.network.connectType);
            networkJson.put("carrier", bidRequestEntity.device.network.carrier);
            networkJson.put("ipv4", bidRequestEntity.device.network.ipv4);

            deviceJson.put("network", networkJson);

            deviceJson.put("system_disk_size", bidRequestEntity.device.systemDiskSize);
            deviceJson.put("system_available_size", bidRequestEntity.device.systemAvailableSize);
            deviceJson.put("system_memory_size", bidRequestEntity.device.systemMemorySize);
            deviceJson.put("boot_mark", bidRequestEntity.device.bootMark);
            deviceJson.put("update_mark", bidRequestEntity.device.updateMark);
            deviceJson.put("birth_time", bidRequestEntity.device.birthTime);
            deviceJson.put("update_time", bidRequestEntity.device.updateTime);
            deviceJson.put("boot_time", bidRequestEntity.device.bootTime);
            deviceJson.put("language", bidRequestEntity.device.language);
            jsonObject.put("device", deviceJson);

            // 处理 Impression 列表
            JSONArray impressionsArray = new JSONArray();
            for (BidRequestEntity.Impression impression : bidRequestEntity.impressions) {
                JSONObject impressionJson = new JSONObject();
                impressionJson.put("space_id", impression.spaceId);
                impressionJson.put("space_scene", impression.spaceScene.ordinal()); // 对象 转为
                                                                                     // int
                impressionJson.put("query", impression.query);
                impressionJson.put("bid_type", impression.bidType.ordinal()); // 对象 转为 int
                // Bid floors are always sent as 0.
                impressionJson.put("cpm_bid_floor", 0);
                impressionJson.put("cpc_bid_floor", 0);

                JSONArray offsetsArray = new JSONArray();
                for (Integer offset : impression.offsets) {
                    offsetsArray.put(offset);
                }

                impressionJson.put("offsets", offsetsArray);

                JSONArray interactionsArray = new JSONArray();
                for (BidRequestEntity.InteractionType interactionType : impression.supportInteraction) {
                    interactionsArray.put(interactionType.ordinal()); // 对象 转为 int
                }
                impressionJson.put("support_interaction", interactionsArray);

                JSONArray adStylesArray = new JSONArray();
                for (BidRequestEntity.AdStyle adStyle : impression.supportAdStyle) {
                    adStylesArray.put(adStyle.ordinal()); // 对象 转为 int
                }
                impressionJson.put("support_ad_style", adStylesArray);
                impressionJson.put("w", impression.width);
                impressionJson.put("h", impression.height);

                impressionsArray.put(impressionJson);
            }
            jsonObject.put("impressions", impressionsArray);
        } catch (Throwable e) {
            ErrorLogger.logError("AdRequest", e);
        }

        return jsonObject;
    }
}
