/*
 * Static helpers that read facts about the host app and device and keep them in public static
 * fields, so a lookup that succeeds is not repeated. App name, package name and version name are
 * cached strings. The two version-code fields use 0 to mean "not checked yet", so later calls can
 * return at once. Deep-link detection starts in checkInstalledSchemes: it runs isSchemeInstalled
 * (built on buildViewIntent) over a scheme list, writes the hits to SharedPreferences as a
 * comma-joined string and swaps the in-memory list. loadInstalledSchemes refills that list from
 * the stored string when the list is empty.
 */
package com.valnolix.ads.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.text.TextUtils;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.InstallInfo;
import com.valnolix.ads.core.ValnoLixAdSdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @FileDescription : 应用工具类
 * @Remark : 提供应用相关的工具方法，包括应用信息获取、ROM相关版本检测、Scheme安装检测等功能
 */
public final class AppUtils {

    /**
     * These are process-wide caches filled lazily by the getters below; once a getter finds a
     * non-empty value it returns it and never refreshes it.
     */
    public static String appName;
    public static String packageName;
    public static String versionName;
    public static PackageInfo packageInfo;
    // 存储已安装的deeplink列表
    public static volatile ArrayList<String> installedSchemes = new ArrayList<>();
    // 华为 hwid 的 versionCode: 0表示未检测，-1表示已检测但未获取到，>0表示已拿到version code
    public static int huaweiVersionCode = 0;
    // ROM 目标包的 versionCode: 0表示未检测或未获取到，>0表示已拿到version code
    public static int romVersionCode = 0;

    // 获取应用名称
    public static String getAppName(Context context) {

        // A cached non-empty name wins. Otherwise the manifest's nonLocalizedLabel is tried first,
        // and the PackageManager label is used only as a fallback.
        if (!JsonUtils.isNullString(appName)) {
            return appName;
        }
        try {
            if (context != null) {
                CharSequence name = context.getApplicationInfo().nonLocalizedLabel;
                if (name != null) {
                    appName = name.toString();
                }
                if (JsonUtils.isNullString(appName)) {
                    PackageManager pm = context.getPackageManager();
                    // 未提供nonLocalizedLabel，则使用applicationInfo的方式获取
                    appName = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(pm).toString();
                }
            }
        } catch (Exception e) {
            // nothing to do
        }
        // A null context or any failure ends here, so callers get an empty string rather than
        // null.
        if (appName == null) {
            appName = "";
        }
        return appName;
    }

    // 获取应用的包名
    public static String getPackageName(final Context context) {
        // A null context returns null without reading the cache, even when a package name is
        // already stored.
        if (null == context) {
            return null;
        }
        // 首先尝试从内存取包名
        if (!TextUtils.isEmpty(packageName)) {
            return packageName;
        }
        // 直接获取包名并返回
        return packageName = context.getPackageName();
    }

    // 获取应用的APK版本名，eg:9.0.0.6
    public static String getVersionName(final Context context) {
        // 首先尝试从内存取版本号字符串
        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }
        // 再去获取缓存的PackageInfo
        try {
            // Shares the packageInfo cache and fetches it through getPackageName when missing. A
            // failed lookup is swallowed, so packageInfo stays null and versionName may be
            // returned as null; only a throw outside that inner lookup yields an empty string.
            PackageInfo packageInfo1 = packageInfo;
            if (packageInfo1 == null) {
                PackageManager pm = (context != null) ? context.getPackageManager() : null;
                final String pkgName = getPackageName(context);
                if (pm != null && pkgName != null) {
                    try {
                        packageInfo = pm.getPackageInfo(pkgName, 0);
                    } catch (final Throwable e) {
                    }
                    packageInfo1 = packageInfo;
                }
            }
            if (null != packageInfo1) {
                versionName = packageInfo1.versionName;
            }
            return versionName;
        } catch (final Throwable e) {
            return "";
        }
    }

    // 返回华为账号服务（com.huawei.hwid）的versionCode
    public static int getHuaweiVersionCode(final Context context) {
        // 已检测，直接返回
        if (huaweiVersionCode != 0) {
            // The cached result is either a positive versionCode or -1 for "checked but
            // unavailable". A device that does not qualify is checked once and then answers -1
            // immediately.
            return huaweiVersionCode;
        }
        // 非华为系统，跳过本次检测
        boolean isOk = "EMUI".equals(RomUtils.getRomInfo().manufacturer);
        if (!isOk) {
            isOk = RomUtils.isHuaweiDevice();
        }
        if (!isOk) {
            huaweiVersionCode = -1;
            return huaweiVersionCode;
        }

        // NameNotFoundException stores -1 permanently. Any other throwable, such as one caused by
        // a null context, leaves the field at 0, so the next call tries again.
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo("com.huawei.hwid", 0);
            if (null != pkgInfo) {
                // versionCode 已检测，存储
                huaweiVersionCode = pkgInfo.versionCode;
            } else {
                // 未获取到此包，标记为已检测
                huaweiVersionCode = -1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 未安装此包，标记为已检测并打印
            huaweiVersionCode = -1;
            e.printStackTrace();
        } catch (Throwable e) {
            // nothing to do
        }
        return huaweiVersionCode;
    }

    // 依次检测ROM对应的目标包名，返回第一个获取到的versionCode
    public static int getRomVersionCode(final Context context) {
        // 已检测，直接返回
        if (romVersionCode != 0) {
            // Here 0 means both "not checked" and "nothing found", so when no candidate package is
            // installed, the whole scan reruns on every call.
            return romVersionCode;
        }

        RomInfo romInfo = RomUtils.getRomInfo();
        String[] packages = romInfo.packageNames;
        // Candidates are tried in array order until one stores a non-zero code. For example, with
        // {"", a, b} where a is missing and b is installed: the empty entry is skipped, a throws
        // NameNotFoundException and stays at -1, and b's code is stored before the loop breaks.
        for (int i = 0; i < packages.length; i++) {
            String pkg = packages[i];
            if (!TextUtils.isEmpty(pkg)) {
                int versionCode = -1;
                try {
                    PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkg, 0);
                    if (null != pkgInfo) {
                        // versionCode 已检测，存储
                        versionCode = pkgInfo.versionCode;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // -1 marks a package that was not found. Throwables other than
                // NameNotFoundException are not caught here and reach the caller.
                if (versionCode != -1) {
                    romVersionCode = versionCode;
                }
            }

            if (romVersionCode != 0) {
                break;
            }
        }

        return romVersionCode;
    }

    // 判断当前Context的主题是否为悬浮（windowIsFloating）窗口
    public static boolean isWindowFloating(Context context) {
        // Reads android:windowIsFloating from the context's theme, defaulting to false. The
        // TypedArray is recycled on both the normal path and the failure path.
        if (context == null) {
            return false;
        }

        boolean isFmFloating = false;
        TypedArray typedArray = null;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
            isFmFloating = typedArray.getBoolean(0, false);
        } catch (Throwable e) {
            if (typedArray != null) {
                typedArray.recycle();
            }
            return false;
        }
        typedArray.recycle();

        return isFmFloating;
    }

    // 判断APP当前前后台状态
    public static boolean isAppInBackground(Context context) {
        // Returns "foreground" (false) only when a running process named exactly like the package
        // has IMPORTANCE_FOREGROUND. A null process list also yields false, while an empty list or
        // any lower importance yields true. The context must be non-null.
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取安全的Context，避免内存泄漏
     *
     * @param context 原始Context
     * @return 安全的Context实例
     * <p>
     * 说明：
     * - 优先使用Application Context，避免Activity泄漏
     * - 如果传入的context为null，使用SDK的应用Context
     * - 如果无法获取Application Context，返回原始context
     */
    public static Context getSafeContext(final Context context) {
        if (context == null) {
            return ValnoLixAdSdk.getAppContext();
        }

        final Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    /**
     * 检测是否有应用可以处理该DeepLink
     *
     * @param context Android上下文对象，用于获取PackageManager
     * @param scheme  需要检测的ＤeepLink协议，格式如 myapp://page/detail
     * @return boolean 是否可以处理该ＤeepLink
     * <p>
     * 检测策略：
     * 1. 通过PackageManager基础查询
     * 2. 基础查询无结果时，使用MATCH_ALL标志再次查询
     */
    public static boolean isSchemeInstalled(Context context, String scheme) {
        // Only strings that contain "://" after trimming go on to a PackageManager query;
        // "myapp:detail", for example, returns false immediately. The scheme must be non-null
        // because trim() runs first.
        if (JsonUtils.isNullString(scheme.trim()) || !scheme.trim().contains("://")) {
            return false;
        }

        boolean isOpen = false;
        try {
            // 检查DeepLink是否可以被处理
            if (context != null && !JsonUtils.isNullString(scheme)) {
                // 构建Intent
                Intent intent = buildViewIntent(scheme);
                if (intent == null) {
                    AdLog.warn("Failed to create intent for scheme: " + scheme);
                    return false;
                }

                PackageManager pm = context.getPackageManager();

                // 第一步：基础查询
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

                // 第二步：扩展查询，使用MATCH_ALL标志覆盖更多场景
                if (activities.isEmpty()) {
                    // MATCH_ALL turns off any platform filtering of the results. A match from
                    // either query counts as installed.
                    activities = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
                }
                isOpen = !activities.isEmpty();
                if (!isOpen) {
                    AdLog.debug("No apps can handle scheme: " + scheme);
                }
            } else {
                AdLog.warn("Context or scheme is null/empty");
            }
        } catch (Exception e) {
            // Any exception from building the intent or querying is logged here and reported as
            // not installed.
            AdLog.error("Error in hasDeepLinkEnhanced: " + e.getMessage());
            e.printStackTrace();
        }

        if (isOpen) {
            AdLog.debug("app had installed: " + scheme);
        }

        return isOpen;
    }

    /**
     * 构建Deep Link的Intent
     *
     * @param url Deep Link URL
     * @return 构建的Intent实例，失败返回null
     */
    public static Intent buildViewIntent(String url) {
        // Builds an ACTION_VIEW intent with the raw URL as its data. NEW_TASK together with
        // CLEAR_TASK makes a launch start a fresh task for the target. A parse failure returns
        // null, which isSchemeInstalled treats as not installed.
        try {
            // 尝试解析URI
            final Uri uri = Uri.parse(url);

            if (uri == null) {
                return null;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            // 设置Intent标志
            final int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
            intent.setFlags(flags);

            intent.setData(uri);

            return intent;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 内存中的已安装Scheme列表为空时，从SP中加载（线程安全）
     */
    public static void loadInstalledSchemes() {
        // Fast path without the lock: a non-empty list means a previous load or
        // checkInstalledSchemes has already filled it.
        if (!installedSchemes.isEmpty()) {
            return;
        }

        String installedSchemeListStr = PrefsReader.readPref(ValnoLixAdSdk.getAppContext(), "install_scheme_list");
        if (JsonUtils.isNullString(installedSchemeListStr)) {
            return;
        }

        // 使用同步确保线程安全
        synchronized (AppUtils.class) {
            if (installedSchemes.isEmpty()) {
                installedSchemes = new ArrayList<>(Arrays.asList(installedSchemeListStr.split(",")));
            }
        }
    }


    /**
     * 初始化时检测当前手机上已安装的Scheme列表（SDK初始化时调用）
     *
     * @param effectiveSchemeList   协议列表
     * @param userSetInstallCheckInr 用户自定义安装检测周期（毫秒）
     */
    public static void checkInstalledSchemes(final String[] effectiveSchemeList, long userSetInstallCheckInr) {
        // 新装首刷守卫：首次启动时跳过检测
        if (InstallInfo.firstLaunch) {
            // On first launch, nothing is scanned, stored or timestamped.
            AdLog.debug("---checkSchemeListWhenInit skipped: first-launch guard");
            return;
        }
        synchronized (AppUtils.class) {
            Context context = ValnoLixAdSdk.getAppContext();
            // The whole scan holds the class lock, so concurrent callers run one after another and
            // the locked branch of loadInstalledSchemes waits for it.
            if (context == null || effectiveSchemeList.length == 0) {
                return;
            }

            // 周期为0，则取SP中保存的周期
            long reqCheckInr = userSetInstallCheckInr;
            // A zero argument falls back to the stored install_chk_inr value; if that is also 0,
            // the elapsed-time test always passes and every call rescans. For example, with an
            // interval of 3600000 ms and a last check 1000000 ms ago, 1000000 < 3600000, so the
            // scan is skipped.
            if (userSetInstallCheckInr == 0) {
                reqCheckInr = context.getSharedPreferences("valnolix_sp", 0).getLong("install_chk_inr", 0);
            }

            // 距上次检测已超过周期，才执行检测
            if (System.currentTimeMillis() - context.getSharedPreferences("valnolix_sp", 0).getLong("install_chk_inr_last_time", 0) >= reqCheckInr) {
                ArrayList<String> installSchemeList = new ArrayList<>();
                StringBuilder installSchemeListStr = new StringBuilder();
                for (int i = 0; i < effectiveSchemeList.length; i++) {
                    String scheme = effectiveSchemeList[i];
                    // Entries must be non-null; empty ones are skipped, and each remaining scheme
                    // gets its own PackageManager query.
                    if (!scheme.isEmpty() && isSchemeInstalled(ValnoLixAdSdk.getAppContext(), scheme)) {
                        // 有效scheme，格式化一个scheme字符串
                        installSchemeListStr.append(scheme).append(",");
                        // 有效scheme，添加到列表中
                        installSchemeList.add(scheme);
                    }
                }

                // The persisted string keeps a trailing comma. The list is written with the
                // synchronous commit() before the memory swap and before the timestamp, so the
                // check time advances only after the list is on disk.
                AdLog.debug("---checkSchemeListWhenInit =>" + installSchemeListStr);

                // 同步存储scheme到SP
                context.getSharedPreferences("valnolix_sp", 0).edit().putString("install_scheme_list", installSchemeListStr.toString()).commit();

                // 检测完毕，更新内存中的已安装Scheme列表
                installedSchemes = installSchemeList;

                // 更新上次检测时间
                context.getSharedPreferences("valnolix_sp", 0).edit().putLong("install_chk_inr_last_time", System.currentTimeMillis()).commit();
            }
        }
    }
}
