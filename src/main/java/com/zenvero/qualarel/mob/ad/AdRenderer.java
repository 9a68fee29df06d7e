/*
 * Turns a click on an ad into an action chosen by the ad's link interaction type. Type 2 opens a
 * deep link, through the system chooser or, on Xiaomi/Redmi devices, behind a TrampolineActivity;
 * type 3 opens the landing URL in WebActivity. Deep-link attempts report through onDealSuccess or
 * onDealFail. These queue the ad's deep-track success or fail monitor URLs in TrackQueue, stamped
 * with the touch coordinates saved by dealClick, then log the link's scheme and report a result.
 * The activity is held weakly, with the top activity as a fallback, and clear drops every
 * reference.
 */
package com.zenvero.qualarel.mob.ad;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.web.TrampolineActivity;
import com.zenvero.qualarel.web.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import k3.ErrorLogger;

import org.json.JSONObject;

import qualarel.support.ActivityResolver;
import qualarel.support.ActivityUtils;
import qualarel.support.ThrowableUtils;

/**
 * 广告跳转处理工具类
 * 统一处理深度链接和网页跳转
 */
public class AdRenderer {

    /**
     * Tag passed to ErrorLogger for errors caught in this class.
     */
    private static final String TAG = "AdDealProxy";

    public LogDataProxy logData;
    public AdDataModel dataModel;
    public AdDataAccessor adData;
    /**
     * Held weakly so this renderer does not keep a finished activity alive; getActivity falls back
     * to the top activity when it is cleared or no longer alive.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Touch-down and touch-up coordinates of the latest click, written by dealClick and read by
     * onDealSuccess and onDealFail to fill the monitor URLs.
     */
    public int downX, downY, upX, upY;

    /**
     * A null activity leaves activityRef null, so getActivity then relies only on
     * ActivityResolver's top activity.
     */
    public AdRenderer(Activity activity, AdDataAccessor adData, AdDataModel model, LogDataProxy logData) {
        if (activity != null) {
            this.activityRef = new WeakReference<>(activity);
        }
        this.adData = adData;
        this.dataModel = model;
        this.logData = logData;
    }

    /**
     * True when the manufacturer or the brand, trimmed and lower-cased, is "xiaomi" or "redmi"; a
     * non-matching manufacturer still lets a matching brand decide.
     */
    public static boolean isXiaomiDevice() {
        String mf = Build.MANUFACTURER;
        String brand = Build.BRAND;
        if (mf != null) {
            String t = mf.trim().toLowerCase(Locale.ROOT);
            if ("xiaomi".equals(t) || "redmi".equals(t)) return true;
        }
        if (brand != null) {
            String t = brand.trim().toLowerCase(Locale.ROOT);
            return "xiaomi".equals(t) || "redmi".equals(t);
        }
        return false;
    }

    public static String getScheme(String url) {
        try {
            if (TextUtils.isEmpty(url)) return "";
            int idx = url.indexOf("://");
            return idx > 0 ? url.substring(0, idx) : "";
        } catch (Throwable t) {
            ErrorLogger.logError(TAG, t);
            return "";
        }
    }

    // ========== AdDealProxy 逻辑 ==========

    public final Activity getActivity() {
        // Prefers the weakly held activity; if it is gone or not alive per ActivityUtils, tries
        // the top activity, and returns null if that is not alive either.
        Activity a = activityRef != null ? activityRef.get() : null;
        if (!ActivityUtils.isAlive(a)) {
            a = ActivityResolver.getTopActivity();
        }
        return ActivityUtils.isAlive(a) ? a : null;
    }

    public final void handleClick(int dx, int dy, int ux, int uy) {
        ActivityUtils.runSafely(TAG, () -> dealClick(dx, dy, ux, uy));
    }

    public final void dealClick(int dx, int dy, int ux, int uy) {
        // After clear() adData is null, so a click then does nothing.
        if (adData == null) return;
        // Stored before branching so the tracking in onDealSuccess and onDealFail uses this
        // click's coordinates.
        downX = dx; downY = dy; upX = ux; upY = uy;

        // Read from the first ad's link info; a null anywhere along the way or a thrown error
        // leaves 0, which matches neither branch, so the click is ignored.
        int btnType = 0;
        if (adData.response != null) {
            try {
                AdResponse2.AdItem ad = AdDataUtil.getAdsBean(adData.response);
                AdResponse2.AdItem.LinkInfo linkInfo = ad != null ? ad.link : null;
                btnType = linkInfo != null ? linkInfo.interactionType : 0;
            } catch (Throwable t) {
                ErrorLogger.logError("AdDataUtil.getBtnInteractionType", t);
            }
        }

        // Deep link: an empty link counts as a failure at once, which in onDealFail leads to the
        // landing page instead.
        if (btnType == 2) {
            try {
                AdDataAccessor accessor = adData;
                if (accessor != null) {
                    String deepLink = accessor.getDeepLinkUrl();
                    if (TextUtils.isEmpty(deepLink)) {
                        onDealFail();
                    } else if (isXiaomiDevice()) {
                        openWithTrampoline(deepLink);
                    } else {
                        openWithChooser(deepLink);
                    }
                }
            } catch (Throwable t) {
                ErrorLogger.logError(TAG, t);
            }
        } else if (btnType == 3) {
            String landingUrl = adData.getLandingUrl();
            Activity activity = getActivity();
            if (activity != null && !TextUtils.isEmpty(landingUrl)) {
                WebActivity.start(activity, landingUrl);
                ErrorLogger.reportResult(activity, 4, 0, "");
            }
        }
    }

    // ========== 深度链接处理 ==========

    public final void openWithChooser(String url) {
        // Checks that some activity resolves the VIEW intent before showing a chooser. No match is
        // reported as a failure, while a failed start or a thrown error retries the URL once
        // through openFallback.
        try {
            Activity activity = getActivity();
            if (activity == null || TextUtils.isEmpty(url)) return;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_REFERRER, "");
            // Package and component are cleared so the link resolves implicitly across all
            // matching apps.
            intent.setPackage(null);
            intent.setComponent(null);
            PackageManager pm = activity.getPackageManager();
            if (pm == null) { openFallback(url); return; }
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            if (list != null && !list.isEmpty()) {
                Intent chooser = Intent.createChooser(intent, "");
                if (ActivityUtils.startActivitySafely(activity, chooser)) {
                    onDealSuccess();
                } else {
                    openFallback(url);
                }
            } else {
                onDealFail();
            }
        } catch (Throwable t) {
            // openFallback runs first and reports its own success or failure; the error is then
            // logged and reported with code -1.
            openFallback(url);
            Activity activity = getActivity();
            ErrorLogger.logError(TAG, t);
            ErrorLogger.reportResult(activity, 4, -1,
                    ThrowableUtils.describe(t));
        }
    }

    /**
     * Applies the same resolution check as openWithChooser, then starts TrampolineActivity and the
     * deep-link intent together through startActivities, so the link's target sits above the
     * trampoline. Success is reported once startActivities returns without throwing.
     */
    public final void openWithTrampoline(String url) {
        try {
            Activity activity = getActivity();
            if (activity == null || TextUtils.isEmpty(url)) return;
            Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = activity.getPackageManager();
            if (pm == null) { openFallback(url); return; }
            List<ResolveInfo> list = pm.queryIntentActivities(deepLinkIntent, 0);
            if (list != null && !list.isEmpty()) {
                Intent trampoline = new Intent(activity, TrampolineActivity.class);
                trampoline.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivities(new Intent[]{trampoline, deepLinkIntent});
                onDealSuccess();
            } else {
                onDealFail();
            }
        } catch (Throwable t) {
            openFallback(url);
            Activity activity = getActivity();
            ErrorLogger.logError(TAG, t);
            ErrorLogger.reportResult(activity, 4, -1,
                    ThrowableUtils.describe(t));
        }
    }

    /**
     * Queues the deep-track success URLs, then logs event (8, 2, 1) carrying the link scheme and
     * reports result 0.
     */
    public final void onDealSuccess() {
        AdDataModel model = dataModel;
        if (model != null) {
            int dx = downX;
            int dy = downY;
            int ux = upX;
            int uy = upY;
            if (model.dataAccessor != null) {
                long now = System.currentTimeMillis();
                long last = model.lastEventTime;
                // Keeps reports at least 500 ms after the model's last event: with last = 1000 and
                // now = 1200 the delay is 300 ms. With last = 0 the model's earliest report time
                // decides; a time already past gives 0.
                long delay = Math.max(0L,
                        (last > 0L ? Math.max(now, last + 500L) : model.getEarliestReportTime(now)) - now);
                AdDataAccessor accessor = model.dataAccessor;
                // Tracking runs only when the response carries a deep-track block.
                if (accessor != null && AdDataUtil.hasDeepTrack(accessor.response)) {
                    AdResponse2 response = accessor.response;
                    ArrayList<String> urls;
                    if (response == null) {
                        urls = null;
                    } else {
                        // urls starts empty, so a null deepTrack or a thrown error leaves nothing
                        // to enqueue.
                        try {
                            urls = new ArrayList<>();
                            AdResponse2.AdItem.DeepTrack deepTrack = AdDataUtil.getDeepTrack(response);
                            if (deepTrack != null) {
                                urls = AdDataUtil.toUrlList(deepTrack.successUrls);
                            }
                        } catch (Throwable t) {
                            ErrorLogger.logError("AdDataUtil.getDeepTrackSuccessMonitorUrls", t);
                            urls = new ArrayList<>();
                        }
                    }
                    if (urls != null && !urls.isEmpty()) {
                        // One batch id, made of the current time and the accessor's hash, shared
                        // by every task from this click.
                        String batchId = "deep_success_" + System.currentTimeMillis() + "_" + accessor.hashCode();
                        TrackQueue queue = TrackQueue.getInstance(accessor.context);
                        for (String url : urls) {
                            // Each URL is filled with the stored down/up coordinates and the
                            // current time; the other arguments are fixed.
                            String trackUrl = TrackUrlBuilder.build(url, 0, 0, dx, dy, ux, uy, 0L, -1,
                                    System.currentTimeMillis());
                            TrackStore.Task task = new TrackStore.Task();
                            task.url = trackUrl;
                            accessor.getAdId();
                            task.payload = accessor.getTrackPayload();
                            // Each task allows up to 3 retries.
                            task.maxRetries = Math.min(3, 3);
                            long createTime = System.currentTimeMillis();
                            task.createTime = createTime;
                            // 监测任务一天后过期
                            task.expireTime = 86400000L + createTime;
                            // sendAfter is set only for a positive delay; otherwise it is left
                            // unset.
                            if (delay > 0L) {
                                task.sendAfter = createTime + delay;
                            }
                            task.type = "deep_success";
                            task.batchId = batchId;
                            queue.enqueue(task, "deep_success");
                        }
                    }
                }
            }
        }
        // The logging and result report below run even when dataModel is null or nothing was
        // queued.
        Activity activity = getActivity();
        AdDataAccessor accessor = adData;
        if (accessor != null && logData != null) {
            String scheme = getScheme(accessor.getDeepLinkUrl());
            JSONObject base = logData.buildDefaultLog();
            try {
                // The message is the deep link's scheme, or "" when it has none.
                base.put("msg", scheme != null ? scheme : "");
            } catch (Throwable t) {
                ErrorLogger.logError("LogDataProxy", t);
            }
            ErrorLogger.reportEvent(base, 8, 2, 1, 0, activity);
        }
        ErrorLogger.reportResult(activity, 4, 0, "");
    }

    /**
     * Mirrors onDealSuccess, but uses the fail monitor URLs, the "deep_fail" task type and event
     * code (8, 2, 2), and then opens the landing URL, when present, in WebActivity.
     */
    public final void onDealFail() {
        AdDataModel model = dataModel;
        if (model != null) {
            int dx = downX;
            int dy = downY;
            int ux = upX;
            int uy = upY;
            if (model.dataAccessor != null) {
                long now = System.currentTimeMillis();
                long last = model.lastEventTime;
                long delay = Math.max(0L,
                        (last > 0L ? Math.max(now, last + 500L) : model.getEarliestReportTime(now)) - now);
                AdDataAccessor accessor = model.dataAccessor;
                if (accessor != null && AdDataUtil.hasDeepTrack(accessor.response)) {
                    AdResponse2 response = accessor.response;
                    ArrayList<String> urls;
                    if (response == null) {
                        urls = null;
                    } else {
                        try {
                            urls = new ArrayList<>();
                            AdResponse2.AdItem.DeepTrack deepTrack = AdDataUtil.getDeepTrack(response);
                            if (deepTrack != null) {
                                urls = AdDataUtil.toUrlList(deepTrack.failUrls);
                            }
                        } catch (Throwable t) {
                            ErrorLogger.logError("AdDataUtil.getDeepTrackFailMonitorUrls", t);
                            urls = new ArrayList<>();
                        }
                    }
                    if (urls != null && !urls.isEmpty()) {
                        String batchId = "deep_fail_" + System.currentTimeMillis() + "_" + accessor.hashCode();
                        TrackQueue queue = TrackQueue.getInstance(accessor.context);
                        for (String url : urls) {
                            String trackUrl = TrackUrlBuilder.build(url, 0, 0, dx, dy, ux, uy, 0L, -1,
                                    System.currentTimeMillis());
                            TrackStore.Task task = new TrackStore.Task();
                            task.url = trackUrl;
                            accessor.getAdId();
                            task.payload = accessor.getTrackPayload();
                            task.maxRetries = Math.min(3, 3);
                            long createTime = System.currentTimeMillis();
                            task.createTime = createTime;
                            // 监测任务一天后过期
                            task.expireTime = 86400000L + createTime;
                            if (delay > 0L) {
                                task.sendAfter = createTime + delay;
                            }
                            task.type = "deep_fail";
                            task.batchId = batchId;
                            queue.enqueue(task, "deep_fail");
                        }
                    }
                }
            }
        }
        Activity activity = getActivity();
        AdDataAccessor accessor = adData;
        if (accessor != null && logData != null) {
            String scheme = getScheme(accessor.getDeepLinkUrl());
            JSONObject base = logData.buildDefaultLog();
            try {
                base.put("msg", scheme != null ? scheme : "");
            } catch (Throwable t) {
                ErrorLogger.logError("LogDataProxy", t);
            }
            ErrorLogger.reportEvent(base, 8, 2, 2, 0, activity);
            // 深度链接失败时打开落地页
            String landingUrl = adData.getLandingUrl();
            // The landing page opens only when logData is set, since this sits inside that check.
            Activity a = getActivity();
            if (a != null && !TextUtils.isEmpty(landingUrl)) {
                WebActivity.start(a, landingUrl);
            }
        }
        // Result 0 is reported on the failure path as well.
        ErrorLogger.reportResult(activity, 4, 0, "");
    }

    /**
     * Sends a plain VIEW intent without a chooser or resolution check. A non-empty URL counts as
     * success whatever startActivitySafely returns, an empty one as failure, and a thrown error as
     * failure reported with code -1.
     */
    public final void openFallback(String url) {
        try {
            Activity a = getActivity();
            if (a == null) return;
            if (!TextUtils.isEmpty(url)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityUtils.startActivitySafely(a, intent);
                onDealSuccess();
            } else {
                onDealFail();
            }
        } catch (Throwable t) {
            onDealFail();
            Activity activity = getActivity();
            ErrorLogger.logError(TAG, t);
            ErrorLogger.reportResult(activity, 4, -1,
                    ThrowableUtils.describe(t));
        }
    }

    /**
     * Later clicks then return early and tracking and logging are skipped; the stored touch
     * coordinates are kept.
     */
    public final void clear() {
        activityRef = null;
        adData = null;
        dataModel = null;
        logData = null;
    }
}
