/*
 * Opens an ad unit's deeplink, and when it cannot be opened falls back to the landing page
 * according to the dpH5 setting. Click entry points go through handleDeeplinkClick. It checks that
 * an activity resolves the URL, then either loads the URL through the runtime loader (dpType 2) or
 * sends an ACTION_VIEW intent through tryOpenIntent. After a launch, scheduleDeeplinkOpen starts a
 * polling timer task, and the static timerRunning flag allows one such timer at a time.
 * handleDeeplink is a separate path chosen by the unit's jump type.
 */
package com.milavex.sdk.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.base.activity.BaseAdActivity;
import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.services.MilaVexService;
import com.milavex.sdk.base.utils.runtime.MilaVexRuntimeSo;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class DeeplinkHandler {
    /**
     * Set by scheduleDeeplinkOpen and reset by cancelTimer. While it is set, any further schedule
     * request only runs its close action.
     */
    private static volatile boolean timerRunning = false;
    /**
     * Reset to false just before each intent launch and again in cancelTimer.
     */
    private static volatile boolean deeplinkOpening = false;
    /**
     * Reset to false each time a watcher timer starts.
     */
    private static boolean fallbackShown = false;

    public static void openDeeplink(Activity activity, MilavexAdUnit adUnit) {
        // With no activity the SDK context is used instead. spec=true makes the click tracked as
        // "open_deeplink_start". deeplinkUrl=false means fallbacks use the "openDeeplink" portal
        // unless dpH5 overrides it.
        handleDeeplinkClick(activity == null ? getContextSafe() : activity, activity, adUnit, null, false, true);
    }

    /**
     * 获取 MilaVexSdk 的 Context，获取失败时返回 null
     */
    private static Context getContextSafe() {
        try {
            return MilaVexSdk.getInstance().getContext();
        } catch (Throwable t) {
            return null;
        }
    }

    private static void tryOpenIntent(Context context, Activity activity, MilavexAdUnit adUnit, AdUnitFilter listener, Runnable closeViewGroupRunnable, boolean deeplinkUrl ) {
        Throwable error;
        // Without a context only the close action can run. If it throws, the failure path below
        // runs, but its final close call is skipped because the context is null.
        if (context == null) {
            if (closeViewGroupRunnable == null) return;
            try {
                closeViewGroupRunnable.run();
                return;
            } catch (Throwable t) {
                error = t;
            }
        } else {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String finalDeeplink = adUnit.getDeeplinkUrl();
                // A dpStatus of 4 swaps in the alternate deeplink from unitExt.
                if (adUnit.dpStatus == 4) {
                    finalDeeplink = adUnit.unitExt.altDeeplinkUrl;
                }
                deeplinkOpening = false;
                intent.setData(Uri.parse(finalDeeplink));
                // The finally block ends the interceptor bracket even if the launch throws.
                DeepLinkInterceptor.begin();
                try {
                    if (activity != null) {
                        // With an activity, the launch uses request code 1001 so the result
                        // returns to that activity.
                        activity.startActivityForResult(intent, 1001);
                    } else {
                        context.startActivity(intent);
                    }
                } finally {
                    DeepLinkInterceptor.end();
                }

                // With neither a tracker nor a close action, there is nothing for a watcher timer
                // to report or close, so no timer is started.
                if (listener == null && closeViewGroupRunnable == null) return;

                // The caller's deeplinkUrl flag goes into the spec slot, and the deeplinkUrl slot
                // is fixed to true.
                scheduleDeeplinkOpen(context, adUnit, closeViewGroupRunnable, true, deeplinkUrl);
                return;
            } catch (Throwable t) {
                error = t;
            }
        }
        // Failure path: the error is logged and a fail event tracked. A fallback opens only when
        // deeplinkUrl is set. The close action runs last.
        AdLog.error("open dlink error: ", error);
        if (listener != null) {
            listener.track(adUnit, "open_deeplink_fail");
        }
        if (deeplinkUrl) openFallback(context, adUnit, true);
        if (closeViewGroupRunnable != null && context != null) closeViewGroupRunnable.run();
    }

    public static void openDeeplinkIntent(Context context, Activity activity, MilavexAdUnit adUnit, AdUnitFilter listener, Runnable closeViewGroupRunnable, boolean deeplinkUrl) {
        tryOpenIntent(context, activity, adUnit, listener, closeViewGroupRunnable, deeplinkUrl);
    }

    public static boolean isDeeplinkOpening() {
        return deeplinkOpening;
    }

    public static boolean setDeeplinkOpening(boolean opening) {
        deeplinkOpening = opening;
        return opening;
    }

    public static void scheduleDeeplinkOpen(final Context context, final MilavexAdUnit adUnit, final Runnable closeViewGroupRunnable, boolean deeplinkUrl, boolean spec) {
        // Without a context or unit there is nothing to watch, so the flow closes at once.
        if (context == null || adUnit == null) {
            if (closeViewGroupRunnable != null) closeViewGroupRunnable.run();
            return;
        }

        // A second request while a timer is active is not queued. Its close action runs
        // immediately.
        if (timerRunning) {
            if (closeViewGroupRunnable != null) closeViewGroupRunnable.run();
            return;
        }

        timerRunning = true;
        DeeplinkHandler.setFallbackShown(false);

        // One-element arrays let the timer task update the retry count and the fail flag across
        // runs.
        final int[] retryCount = {0};
        final boolean[] failReported = {false};
        final Timer timer = new Timer();
        final AdUnitFilter adSpeController = adUnit.getSessionManager();

        // 延迟 100ms 启动，之后每 50ms 执行一次
        timer.schedule(new SplashRetryTask(context, deeplinkUrl, retryCount, adSpeController, adUnit, failReported, spec, timer, closeViewGroupRunnable), 100L, 50L);
    }

    /**
     * deeplink 打开失败只上报一次
     */
    public static void reportFailOnce(AdUnitFilter adController, MilavexAdUnit adUnit, boolean[] failReported) {
        // failReported[0] limits "open_deeplink_fail" to one track per array. A null controller or
        // array tracks nothing.
        if (adController != null && failReported != null && !failReported[0]) {
            adController.track(adUnit, "open_deeplink_fail");
            failReported[0] = true;
        }
    }

    public static void cancelTimer(Timer timer, final TimerTask timerTask, final Runnable closeViewGroupRunnable) {
        if (timer != null) {
            timer.cancel();   // 停止新 timer.schedule
        }
        timerTask.cancel();   // 无论 timer 是否 null 都必须停止旧 timerTask
        // Clearing both flags lets the next scheduleDeeplinkOpen start a new timer. The close
        // action runs after that.
        setDeeplinkOpening(false);
        timerRunning = false;
        if (closeViewGroupRunnable != null) closeViewGroupRunnable.run();
    }

    public static void openDeeplinkAndRun(Context context, MilavexAdUnit adUnit, Runnable closeViewGroupRunnable, boolean openHLoadFalse) {
        // Passes no activity and spec=false, so no start event is tracked. openHLoadFalse becomes
        // the deeplinkUrl flag that picks the fallback portal.
        handleDeeplinkClick(context, null, adUnit, closeViewGroupRunnable, openHLoadFalse, false);
    }

    private static void handleDeeplinkClick(Context context, Activity activity, MilavexAdUnit adUnit, Runnable closeViewGroupRunnable, boolean deeplinkUrl, boolean spec) {
        // A missing unit or empty deeplink only runs the close action.
        if (adUnit == null || TextUtils.isEmpty(adUnit.getDeeplinkUrl())) {
            if (closeViewGroupRunnable != null) {
                closeViewGroupRunnable.run();
            }
            return;
        }
        AdUnitFilter listener = adUnit.getSessionManager();
        if (spec && listener != null) {
            listener.track(adUnit, "open_deeplink_start");
        }
        if (canHandleDeeplink(context, adUnit.getDeeplinkUrl())) {
            // With dpType 2 the URL is loaded through the runtime loader. The outcome goes to
            // UrlLoadCallback, so the close action is not run here.
            if (AdSdkConfig.getInstance().getDpType() == 2) {
                DeepLinkInterceptor.setPendingUrl(adUnit.getDeeplinkUrl());
                DeepLinkInterceptor.begin();
                try {
                    MilaVexRuntimeSo.safeLoadUrl(context, adUnit.getDeeplinkUrl(),
                            new UrlLoadCallback(context, adUnit, closeViewGroupRunnable, deeplinkUrl, activity, listener));
                } finally {
                    DeepLinkInterceptor.end();
                }
                return;
            }
            tryOpenIntent(context, activity, adUnit, listener, closeViewGroupRunnable, deeplinkUrl);
            return;
        }
        if (listener != null) {
            listener.track(adUnit, "open_deeplink_fail");
        }
        // Unresolvable URL. Example: with an activity present, fo_sdk_delay empty and dpH5 = 0,
        // the first test fails (not type 4), the second fails (dpH5 is not 1 and there is an
        // activity), and the third opens the browser directly.
        if (adUnit.getInteractionType() == 4 && InteractionHelper.isEnabled()) {
            InteractionHelper.handle(adUnit);
        } else if (AdSdkConfig.getInstance().getDpH5() == 1
                || activity == null && (TextUtils.isEmpty(adUnit.fo_sdk_delay) || AdSdkConfig.getInstance().getDpH5() != 2)) {
            openFallback(context, adUnit, deeplinkUrl);
        } else if (TextUtils.isEmpty(adUnit.fo_sdk_delay) && AdSdkConfig.getInstance().getDpH5() != 2) {
            openBrowser(context, adUnit, deeplinkUrl ? "systemH5" : "openDeeplink");
        }
        // Whichever fallback branch ran, the hosting activity is finished and the close action
        // runs.
        if (activity != null) {
            activity.finish();
        }
        if (closeViewGroupRunnable != null) {
            closeViewGroupRunnable.run();
        }
    }

    public static boolean shouldDropClick(MilavexAdUnit adUnit, String tag) {
        if (adUnit == null) {
            return false;
        }
        // A null unit never drops. On a drop, the unit's ccm and ccr values are logged.
        boolean drop = ClickDropChecker.shouldDrop(adUnit);
        if (drop) {
            AdLog.debug(tag + " ad dp click drop: cc_m > cc_r  " + adUnit.ccm + "  " + adUnit.ccr);
        }
        return drop;
    }

    private static void openFallback(Context context, MilavexAdUnit adUnit, boolean deeplinkUrl) {
        // dpH5 of 1 always uses "systemH5", and 2 opens nothing. Any other value uses "systemH5"
        // only when deeplinkUrl is true, otherwise "openDeeplink".
        int h5Policy = AdSdkConfig.getInstance().getDpH5();
        if (h5Policy == 1) {
            openBrowser(context, adUnit, "systemH5");
        } else if (h5Policy == 2) {
        } else {
            openBrowser(context, adUnit, (deeplinkUrl) ? "systemH5" : "openDeeplink");
        }
    }

    /**
     * openBrowserWithSdkContext() 使用默认 Context（MilaVexSdk.getInstance().getContext()）
     */
    public static void openBrowserWithSdkContext(MilavexAdUnit adUnit, String portal) {
        openBrowser(getContextSafe(), adUnit, portal);
    }

    public static void openBrowser(Context context, MilavexAdUnit adUnit, String portal) {
        if (context == null || adUnit == null) {
            return;
        }
        try {
            // The isOpenInApp setting counts as on only when its value is exactly 1.
            boolean isOpenInApp = AdConfigUtils.getIntValue(adUnit.getSettingMap(), "isOpenInApp") == 1;
            AdLog.info("-------openBrowser: portal: " + portal);
            // An hLoad of 1 opens nothing. "systemH5" or isOpenInApp sends the landing page to an
            // ACTION_VIEW intent. Any other case opens it through BaseAdActivity.openLanding, and
            // any throwable is swallowed.
            if (adUnit.hLoad != 1) {
                if ("systemH5".equals(portal) || isOpenInApp) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUnit.getLandingPage()));
                    ReceiverAndIntentUtils.startIntentSafely(context, intent);
                    return;
                }
                adUnit.setLandUrl(adUnit.getLandingPage());
                BaseAdActivity.openLanding(false, adUnit);
            }
        } catch (Throwable ignored) {
        }
    }

    public static boolean isFallbackShown() {
        return fallbackShown;
    }

    public static boolean setFallbackShown(boolean shown) {
        fallbackShown = shown;
        return shown;
    }

    public static boolean isAppInForeground() {
        return isProcessForeground(MilaVexSdk.getInstance().getContext());
    }

    public static boolean isProcessForeground(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // 100 is RunningAppProcessInfo.IMPORTANCE_FOREGROUND. Only this package's own process
            // is checked.
            if (appProcess.processName.equals(context.getPackageName()) && appProcess.importance == 100) {
                return true;
            }
        }
        return false;
    }

    public static boolean canHandleDeeplink(Context context, String url) {
        // A null context falls back to the SDK context.
        if (context == null) {
            context = MilaVexSdk.getInstance().getContext();
        }
        if (context != null && url != null && url.length() != 0) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // Only activities that accept a BROWSABLE default-category VIEW intent count. Any
                // exception is treated as not handled.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                PackageManager pm = context.getPackageManager();
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return resolveInfos != null && !resolveInfos.isEmpty();
            } catch (Exception e) {
                AdLog.debug("-----safeLoadUrl "+"canHandleDeeplink Exception" + "  "+e.getMessage());
                return false;
            }
        }
        return false;
    }

    public static boolean onDeeplinkSuccess(AdUnitFilter adController, MilavexAdUnit adUnit) {
        if (adUnit == null) {
            return false;
        }
        // The success event is tracked once per unit through its flag. A dpStatus of 0 moves to 1
        // and other values are kept. The unit is then saved to the DeeplinkJumpSuc cache file.
        if (!adUnit.deeplinkSuccessMacroTracked && adController != null) {
            adController.track(adUnit, "open_deeplink_success");
        }
        adUnit.deeplinkSuccessMacroTracked = true;
        if (adUnit.dpStatus == 0) {
            adUnit.dpStatus = 1;
        }
        AdSdkConfig.loadTimestamp = System.currentTimeMillis();
        final File savePath = new File(CacheDirs.getCachePath(), "DeeplinkJumpSuc");
        AdRecordSaver.save(adUnit, savePath.getAbsolutePath());
        return true;
    }

    public static boolean handleDeeplink(final MilavexAdUnit adUnit, boolean spec) {
        if (adUnit == null || TextUtils.isEmpty(adUnit.getDeeplinkUrl())) {
            return false;
        }

        // dpBinder is reset to -1. Jump types 1 and 2 require spec, and types outside 1 to 4
        // return false without opening anything.
        int deeplinkJumpType = AdConfigUtils.getDeeplinkType(adUnit);
        adUnit.dpBinder = -1;

        if ((deeplinkJumpType == 1 || deeplinkJumpType == 2) && !spec) {
            return false;
        }

        if (deeplinkJumpType == 1 || deeplinkJumpType == 2 || deeplinkJumpType == 3 || deeplinkJumpType == 4) {
            final AdUnitFilter adSpeController = adUnit.getSessionManager();

            // An unresolvable URL tracks a fail, opens a fallback with deeplinkUrl false, and
            // still returns true.
            if (!canHandleDeeplink(null, adUnit.getDeeplinkUrl())) {
                if (adSpeController != null) {
                    adSpeController.track(adUnit, "open_deeplink_fail");
                }
                openFallback(getContextSafe(), adUnit, false);
                return true;
            }

            if (adSpeController != null) {
                adSpeController.track(adUnit, "open_deeplink_start");
            }

            // Types 1 and 3 go through MilaVexService. Types 2 and 4 use the resolver below.
            if (deeplinkJumpType == 1 || deeplinkJumpType == 3) {
                // When the service reports failure, a fail is tracked and the fallback uses
                // deeplinkUrl true.
                if (!MilaVexService.openDeeplink(MilaVexSdk.getInstance().getContext(), adUnit)) {
                    if (adSpeController != null) {
                        adSpeController.track(adUnit, "open_deeplink_fail");
                    }
                    openFallback(getContextSafe(), adUnit, true);
                }
                return true;
            }

            Context context = MilaVexSdk.getInstance().getContext();
            // FallbackCallback serves as the close action on both paths below.
            Runnable extRunnable = new FallbackCallback(adUnit);

            // A resolver-supported URL sets dpBinder to 1 and schedules a watcher timer without
            // sending an intent here. Otherwise dpBinder is set to 0 and the intent is sent
            // directly.
            if (DeeplinkResolver.resolve(context, adUnit.getDeeplinkUrl()).supported) {
                adUnit.dpBinder = 1;
                scheduleDeeplinkOpen(context, adUnit, extRunnable, true, true);
            } else {
                adUnit.dpBinder = 0;
                tryOpenIntent(context, null, adUnit, adSpeController, extRunnable, true);
            }
            return true;
        }
        return false;
    }
}
