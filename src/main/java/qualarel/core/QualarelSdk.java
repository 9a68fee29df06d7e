/*
 * Drives SDK initialization and ad loading. initializeWithConfig validates its input, claims init
 * under initLock, prepares storage, caches and the crash handler, then posts device info to the
 * init endpoint. parseInitResponse checks a reply body and applyInitResponse copies it into
 * AdConfig; handleInitSuccess then sets sdkReady. Each load method builds a LoadCompletionHandler
 * with a fallback runnable and moves the work to adExecutor. There, waitForInit blocks until init
 * ends or the handler's time runs out, and then a scene-specific ad object starts loading. Init
 * callbacks and the fallbacks are routed to the main thread through runOnMainThread.
 */
package qualarel.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvero.qualarel.entity.AdErrorCodes;
import com.zenvero.qualarel.entity.AdResponse;
import com.zenvero.qualarel.entity.BidRequestEntity;
import com.zenvero.qualarel.mob.ad.AdRequestBuilder;
import com.zenvero.qualarel.mob.ad.AdResponseParser;
import com.zenvero.qualarel.mob.ad.ClickTrackProcessor;
import com.zenvero.qualarel.mob.ad.FeedsAd;
import com.zenvero.qualarel.mob.ad.LoadCompletionHandler;
import com.zenvero.qualarel.mob.ad.PopupAd;
import com.zenvero.qualarel.mob.ad.RewardVideoAd;
import com.zenvero.qualarel.mob.ad.SplashAd;
import com.zenvero.qualarel.mob.ad.TemplateAd;
import com.zenvero.qualarel.mob.ad.TrackQueueProcessor;
import com.zenvero.qualarel.mob.ad.UnshownAdCache;
import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;
import com.zenvero.qualarel.util.DeviceUtils;

import ad.cache.AdCacheDatabase;

import ads.selfrender.NativeFeedListener;

import qualarel.support.ActivityResolver;
import qualarel.support.ActivityUtils;
import qualarel.support.DeviceInfo;
import qualarel.support.SafeRunnables;
import qualarel.support.SpStore;
import qualarel.support.ThrowableUtils;

import crash.CrashHandler;

import common.AppStorage;
import common.DebugLog2;
import common.ErrorLogger;

import listener.AdListener;
import listener.RewardVideoListener;

import org.json.JSONArray;
import org.json.JSONObject;

import net.HttpTask;

import oaid.OaidSdk;

import executor.TaskExecutor;

import config.AdConfig;

import java.util.ArrayList;
import java.util.UUID;

public class QualarelSdk {
    public static boolean debugMode = true;
    /**
     * Guards the check-and-set of initInProgress in initializeWithConfig, and is the monitor that
     * waitForInit sleeps on. Each path that ends init calls notifyWaiters, so those sleepers wake
     * before their deadline.
     */
    public static final Object initLock = new Object();
    /**
     * True from the moment initializeWithConfig claims init until success or a failure path resets
     * it. It is volatile because loader threads on adExecutor read it without holding the lock.
     */
    public static volatile boolean initInProgress = false;
    /**
     * Created lazily by getInstance with double-checked locking; being volatile, it is never seen
     * half-constructed by another thread.
     */
    public static volatile QualarelSdk instance;
    public volatile Context appContext;
    /**
     * Set only by handleInitSuccess and never cleared in this class. Once it is true, later
     * initialize calls and waitForInit return at once.
     */
    public static volatile boolean sdkReady = false;
    /**
     * Runs each load's checks and its waitForInit on a worker, so the thread that calls a load
     * method does not itself wait for init.
     */
    public static final TaskExecutor adExecutor = new TaskExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by installCrashHandler: true installs CrashHandler as the default uncaught handler,
     * false unregisters it.
     */
    public volatile boolean crashReportEnabled = true;
    /**
     * Set at the end of handleInitSuccess from buildConfigString; initializeWithConfig reports it
     * when it is non-empty.
     */
    public String configInfo;
    /**
     * Wall-clock start of initializeWithConfig; handleInitSuccess reports the time elapsed since
     * then as the init duration.
     */
    public long initStartTime;

    /**
     * Swallows a null listener, turns a null message into an empty string, and logs anything the
     * listener throws so it does not reach the caller.
     */
    public static void invokeLoadError(
            NativeFeedListener nativeFeedListener, int i, String str) {
        if (nativeFeedListener == null) {
            return;
        }
        try {
            if (str == null) {
                str = "";
            }
            nativeFeedListener.onLoadError(i, str);
        } catch (Throwable e) {
            ErrorLogger.logThrowable("QualarelSdk", e);
        }
    }

    /**
     * These report helpers, and notifyNoAdLoaded below, each look up the message for one fixed
     * error code in AdErrorCodes.messages and pass both to invokeLoadError.
     */
    public static void reportNullContext(NativeFeedListener nativeFeedListener) {
        invokeLoadError(nativeFeedListener, 60013, (String) AdErrorCodes.messages.get(60013));
    }

    public static void reportNullParams(NativeFeedListener nativeFeedListener) {
        invokeLoadError(nativeFeedListener, 60015, (String) AdErrorCodes.messages.get(60015));
    }

    public static void reportActivityNotVisible(NativeFeedListener nativeFeedListener) {
        invokeLoadError(
                nativeFeedListener, 70009, (String) AdErrorCodes.messages.get(70009));
    }

    public static void reportLoadTimeout(NativeFeedListener nativeFeedListener) {
        invokeLoadError(nativeFeedListener, 10003, (String) AdErrorCodes.messages.get(10003));
    }

    /**
     * Wakes every thread blocked in waitForInit so that it rechecks both flags. It is called after
     * each change that ends init, whether it succeeded or failed.
     */
    public static void notifyWaiters() {
        synchronized (initLock) {
            initLock.notifyAll();
        }
    }

    /**
     * The message is looked up before the null-listener check, and a missing entry is sent as an
     * empty string. An exception thrown by the listener is logged, not rethrown.
     */
    public static void notifyAdLoadError(AdListener adListener) {
        String message = (String) AdErrorCodes.messages.get(60001);
        if (adListener == null) {
            return;
        }
        try {
            adListener.onLoadError(60001, message == null ? "" : message);
        } catch (Throwable e) {
            ErrorLogger.logThrowable("QualarelSdk", e);
        }
    }

    /**
     * Builds the text from the ad kind and the cause, for example "Failed to load splash ad:
     * timeout". th must be non-null, because getMessage is called before the listener check.
     */
    public static void notifyAdLoadFailure(AdListener adListener, String str, Throwable th) {
        String message = "Failed to load " + str + " ad: " + th.getMessage();
        if (adListener == null) {
            return;
        }
        try {
            adListener.onLoadError(60010, message == null ? "" : message);
        } catch (Throwable e) {
            ErrorLogger.logThrowable("QualarelSdk", e);
        }
    }

    public static void notifyNoAdLoaded(NativeFeedListener nativeFeedListener) {
        invokeLoadError(nativeFeedListener, 60001, (String) AdErrorCodes.messages.get(60001));
    }

    /**
     * Keeps loadAd independent of the scene: each public load method supplies one that builds its
     * concrete TemplateAd from the shared completion handler and the generated request id.
     */
    public interface AdFactory {
        TemplateAd create(LoadCompletionHandler loadCompletionHandler, String str);
    }

    /**
     * Runs the runnable inline when already on the main looper, so the callback happens before
     * this call returns; otherwise it posts it to mainHandler. Both paths go through the
     * SafeRunnables helpers with this class's tag. A null runnable is ignored.
     */
    public static void runOnMainThread(Runnable runnable) {
        Handler handler = mainHandler;
        if (runnable == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SafeRunnables.runGuarded("QualarelSdk", runnable);
        } else if (handler != null) {
            SafeRunnables.postToHandler(handler, "QualarelSdk", runnable);
        }
    }

    public static String getSdkVersion() {
        return "1.9.7";
    }

    /**
     * Posts onInitSuccess to the main thread; a null callback is skipped.
     */
    public static void notifyInitSuccess(final AdSdkInitCallback adSdkInitCallback) {
        if (adSdkInitCallback == null) {
            return;
        }
        runOnMainThread(
                new Runnable() {
                    public void run() {
                        adSdkInitCallback.onInitSuccess();
                    }
                });
    }

    public static void notifyInitFailed(
            final AdSdkInitCallback adSdkInitCallback, final int i, final String str) {
        if (adSdkInitCallback == null) {
            return;
        }
        runOnMainThread(
                new Runnable() {
                    public void run() {
                        adSdkInitCallback.onInitFailed(i, str);
                    }
                });
    }

    /**
     * Ends a failed init. It clears initInProgress and wakes waiters first, so blocked loaders
     * give up at once. It then reports and notifies the callback with code 10001, using the 60010
     * message when str is empty.
     */
    public static void handleInitFailure(
            Context context, AdSdkInitCallback adSdkInitCallback, int i, String str) {
        initInProgress = false;
        notifyWaiters();
        ErrorLogger.report(context, 1, -1, str);
        notifyInitFailed(
                adSdkInitCallback,
                10001,
                TextUtils.isEmpty(str) ? (String) AdErrorCodes.messages.get(Integer.valueOf(60010)) : str);
        ErrorLogger.reportStatus(context, "");
    }

    // Waits at most 5 seconds for a running initialization to finish
    public static boolean waitForInit(long j) {
        // Fast path: init has already completed.
        if (sdkReady) {
            return true;
        }
        // With no init running, nothing here will set sdkReady soon, so a load made before
        // initialize returns false at once; the same happens when no time is left.
        if (!initInProgress || j <= 0) {
            return false;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: at elapsedRealtime 100000 with j = 8000, the 5000 cap gives a deadline of
        // 105000; with j = 2000 the deadline is 102000.
        long deadline = elapsedRealtime + Math.min(5000, j);
        synchronized (initLock) {
            // The loop absorbs spurious wakeups and recomputes the remaining time on each pass. It
            // exits when init ends either way or the deadline passes, and the result is whatever
            // sdkReady holds at that point.
            while (initInProgress && !sdkReady) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    break;
                }
                try {
                    initLock.wait(remaining);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller's thread still sees it, then
                    // reports not ready.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return sdkReady;
    }

    /**
     * Snapshot of the AdConfig collection flags plus debugMode; handleInitSuccess stores it in
     * configInfo and reports it.
     */
    public static String buildConfigString() {
        return "adConfig isUsePersonalRecommend="
                + AdConfig.isUsePersonalRecommend
                + ", isDebug="
                + debugMode
                + ", IS_CAN_GET_GEO="
                + AdConfig.canGetGeo
                + ", IS_CAN_GET_MAC="
                + AdConfig.canGetMac
                + ", IS_CAN_GET_APP_LIST="
                + AdConfig.canGetAppList
                + ", IS_CAN_GET_WIFI_STATE="
                + AdConfig.canGetWifiState
                + ", IS_CAN_GET_IMEI="
                + AdConfig.canGetImei
                + ", IS_CAN_GET_OAID="
                + AdConfig.canGetOaid
                + ", IS_CAN_GET_ANDROID_ID="
                + AdConfig.canGetAndroidId;
    }

    public static QualarelSdk getInstance() {
        if (instance == null) {
            synchronized (QualarelSdk.class) {
                if (instance == null) {
                    instance = new QualarelSdk();
                }
            }
        }
        return instance;
    }

    /**
     * One-line summary of every AdLoadParams field, tagged with the request id, for the load
     * report. adLoadParams must be non-null.
     */
    public static String describeLoadParams(String str, AdLoadParams adLoadParams) {
        StringBuilder sb = new StringBuilder();
        sb.append("AdLoadParams requestId=")
          .append(str)
          .append(", sposId=")
          .append(adLoadParams.sposId)
          .append(", width=")
          .append(adLoadParams.width)
          .append(", height=")
          .append(adLoadParams.height)
          .append(", isMute=")
          .append(adLoadParams.isMute)
          .append(", isShakeButton=")
          .append(adLoadParams.isShakeButton)
          .append(", loadTimeOut=")
          .append(adLoadParams.loadTimeOut)
          .append(", userId=")
          .append(adLoadParams.userId)
          .append(", extraInfo=")
          .append(adLoadParams.extraInfo);

        return sb.toString();
    }

    /**
     * Same as initializeWithConfig without an InitConfig.
     */
    public void initialize(String str, Application application, AdSdkInitCallback adSdkInitCallback) {
        initializeWithConfig(str, application, null, adSdkInitCallback);
    }

    public void initializeWithConfig(
            String str, Application application, InitConfig initConfig, AdSdkInitCallback adSdkInitCallback) {
        try {
            // Loads the native library before anything else; if that throws, the catch below fails
            // init with 10001.
            System.loadLibrary("qualarel");
            this.initStartTime = System.currentTimeMillis();

            // The argument checks run before the lock, so a bad call fails without touching the
            // init flags.
            if (application == null) {
                DebugLog2.logInfo("QUALAREL", "initialize failed,context is null");
                notifyInitFailed(adSdkInitCallback, 10001, "initialize failed,context is null");
                return;
            }

            if (TextUtils.isEmpty(str)) {
                notifyInitFailed(adSdkInitCallback, 10001, "initialize failed,appId is null");
                return;
            }

            // The check-and-set under initLock lets only one caller start init. A caller arriving
            // during or after init is told success immediately, without waiting.
            synchronized (initLock) {
                if (sdkReady || initInProgress) {
                    notifyInitSuccess(adSdkInitCallback);
                    return;
                }
                initInProgress = true;
            }
            // Success is reported as soon as this call owns init, before the init request is sent.
            // The request below gets a NoOpInitListener, so the server's answer is not passed to
            // this callback; loaders learn of it through waitForInit.
            notifyInitSuccess(adSdkInitCallback);
            appContext = application.getApplicationContext();

            // Needs appContext, which is assigned just above; without it installCrashHandler
            // returns without doing anything.
            installCrashHandler();
            SpStore.prefs = application.getApplicationContext().getSharedPreferences("jiasdk_local_data", 0);
            ActivityResolver.ensureRegistered(application);
            UnshownAdCache.INSTANCE.registerMemoryCallbacks(application.getApplicationContext());
            AdCacheDatabase.getInstance(application.getApplicationContext()).resetDeliveredAsync(application.getApplicationContext());
            AppStorage.getInstance().init(application.getApplicationContext());
            ErrorLogger.init(application);
            ClickTrackProcessor.getInstance(appContext);
            TrackQueueProcessor.getInstance().restore(appContext);

            if (!TextUtils.isEmpty(this.configInfo)) {
                ErrorLogger.report(application, 1, 0, this.configInfo);
            }

            requestInit(str, application, initConfig, new NoOpInitListener());
        } catch (Throwable th) {
            initInProgress = false;
            notifyWaiters();
            ErrorLogger.logThrowable("QualarelSdk", th);
            DebugLog2.logError("QUALAREL", "Failed to init sdk", th);
            notifyInitFailed(adSdkInitCallback, 10001, "Failed to init sdk");
            ErrorLogger.report(application, 1, 0, ThrowableUtils.stackTraceOf(th));
        }
    }

    /**
     * Synchronizes on the CrashHandler singleton and swaps the handler only when it is not already
     * the default. This keeps previousHandler from being set to the handler itself, which would
     * make it chain to itself. The handler's context is refreshed on every call, including the
     * main-thread call posted by parseInitResponse.
     */
    public final void installCrashHandler() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        if (crashReportEnabled) {
            CrashHandler instance = CrashHandler.INSTANCE;
            synchronized (instance) {
                if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
                    instance.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                    Thread.setDefaultUncaughtExceptionHandler(instance);
                }
                instance.context = context.getApplicationContext();
            }
            return;
        }
        // With reporting turned off, the handler is removed instead.
        CrashHandler.INSTANCE.unregister();
    }

    /**
     * Stores the app id locally and posts the device-info JSON to the init endpoint. The reply
     * goes to InitResponseHandler and transport errors go to handleInitFailure. An exception while
     * building or sending the request ends init the same way as a failed reply.
     */
    public final void requestInit(
            String str, Application application, InitConfig initConfig, AdSdkInitCallback adSdkInitCallback) {
        Application application2 = application;
        DeviceUtils.putLocal("appid", str);
        try {
            JSONObject buildDeviceInfo = AdRequestBuilder.buildDeviceInfo(application2, str);
            HttpTask.Request request =
                    new HttpTask.Request("https://api.adserver.example/adn/v2/init");
            request.body = buildDeviceInfo.toString();
            request.responseHandler =
                    new InitResponseHandler(this, application2, initConfig, adSdkInitCallback);
            request.errorListener =
                    (code, message) -> handleInitFailure(application2, adSdkInitCallback, code, message);
            request.execute();
        } catch (Throwable th) {
            initInProgress = false;
            notifyWaiters();
            ErrorLogger.report(application2, 1, 0, ThrowableUtils.stackTraceOf(th));
            DebugLog2.logError("QUALAREL", "Failed to create init request", th);
            notifyInitFailed(adSdkInitCallback, 10001, "Failed to create init request");
        }
    }

    /**
     * Copies the init response into AdConfig static fields and local storage, then finishes init,
     * either directly or through OAID setup. pipeData and configuration are both required; if
     * either is missing, it returns before writing anything.
     */
    public final void applyInitResponse(Context context, AdResponse adResponse) {
        if (adResponse.pipeData == null || adResponse.configuration == null) {
            DebugLog2.logInfo(
                    "QUALAREL", "initSdkParams skipped: invalid init response payload");
            return;
        }
        DeviceUtils.putLocal("appid", adResponse.pipeData.appId);
        AdResponse.AdConfiguration config = adResponse.configuration;
        AdConfig.urlE = config.urlE;
        AdConfig.urlG = config.urlG;
        AdConfig.urlF = config.urlF;
        AdConfig.urlA = config.urlA;
        AdConfig.urlB = config.urlB;
        AdConfig.urlC = config.urlC;
        AdConfig.urlH = config.urlH;
        AdConfig.urlD = config.urlD;
        AdConfig.urlI = config.urlI;

        AdConfig.canGetAppList = adResponse.pipeData.canGetAppList;
        try {
            // Only a non-empty list replaces the space ids, and it is copied into a new ArrayList
            // so that AdConfig does not share the response's list.
            if (adResponse.spaceIds != null && !adResponse.spaceIds.isEmpty()) {
                AdConfig.spaceIds = new ArrayList<>(adResponse.spaceIds);
            }
        } catch (Throwable th) {
            ErrorLogger.logThrowable("QualarelSdk", th);
        }

        AdConfig.flagH = adResponse.pipeData.flagH;
        AdConfig.flagK = adResponse.configuration.flagK;
        AdConfig.flagJ = adResponse.configuration.flagJ;
        // The cache time defaults to one day (86400000 ms = 24 × 3600 × 1000) and is overridden
        // only by a positive server value; 0 or -1 keeps one day.
        AdConfig.cacheTimeMillis = 86400000L;
        if (adResponse.configuration.cacheTimeMillis > 0L) {
            AdConfig.cacheTimeMillis = adResponse.configuration.cacheTimeMillis;
        }

        // These three are reset to their defaults on every apply, so an old value does not survive
        // a response that omits it. Only a non-null or positive server value overrides them:
        // maxCount 0 stays 10, and timeoutMillis 3000 replaces 1000.
        AdConfig.muteOverride = false;
        AdConfig.maxCount = 10;
        AdConfig.timeoutMillis = 1000L;
        if (adResponse.pipeData.muteOverride != null) {
            AdConfig.muteOverride = adResponse.pipeData.muteOverride;
        }
        if (adResponse.pipeData.maxCount > 0) {
            AdConfig.maxCount = adResponse.pipeData.maxCount;
        }
        if (adResponse.pipeData.timeoutMillis > 0L) {
            AdConfig.timeoutMillis = adResponse.pipeData.timeoutMillis;
        }

        // Parse extra configuration
        AdConfig.applyExtra(adResponse.pipeData.extra);
        String logo1x = adResponse.pipeData.logo1x;
        String logo2x = adResponse.pipeData.logo2x;
        String logo3x = adResponse.pipeData.logo3x;
        // Each logo URL is persisted only when it is non-empty, so an empty value leaves any
        // previously stored one in place.
        if (!TextUtils.isEmpty(logo1x)) {
            DeviceUtils.putPersistent("ad_logo_1x", logo1x);
        }
        if (!TextUtils.isEmpty(logo2x)) {
            DeviceUtils.putPersistent("ad_logo_2x", logo2x);
        }
        if (!TextUtils.isEmpty(logo3x)) {
            DeviceUtils.putPersistent("ad_logo_3x", logo3x);
        }
        AdConfig.flagI = adResponse.pipeData.flagI;
        AdConfig.flagL = adResponse.pipeData.flagL;

        DeviceUtils.putLocal("app_package", adResponse.pipeData.appPackage);
        DeviceUtils.putLocal("app_name", adResponse.pipeData.appName);
        DeviceUtils.putLocal("ver", adResponse.pipeData.appVersion);
        DeviceUtils.putLocal("local_app_name", adResponse.pipeData.localAppName);
        DeviceUtils.putLocal("local_app_version", null);
        DeviceUtils.putLocal("local_app_package", adResponse.pipeData.localAppPackage);

        String firstLevelList = adResponse.pipeData.firstMapJson;
        String secondLevelList = adResponse.pipeData.secondMapJson;

        // Rebuild the logger's two maps from the JSON arrays
        synchronized (ErrorLogger.mapLock) {
            // Clearing and refilling both maps happen under mapLock as one step. A malformed array
            // is logged and passed on as null. Any other exception clears both maps again, so they
            // are not left partly filled.
            try {
                ErrorLogger.paramMap.clear();
                ErrorLogger.optionMap.clear();

                JSONArray firstArray = null;
                JSONArray secondArray = null;

                if (!TextUtils.isEmpty(firstLevelList)) {
                    try {
                        firstArray = new JSONArray(firstLevelList);
                    } catch (Exception e) {
                        ErrorLogger.logThrowable("LogUtils", new Exception("Failed to parse JSON array: " + firstLevelList, e));
                    }
                }

                if (!TextUtils.isEmpty(secondLevelList)) {
                    try {
                        secondArray = new JSONArray(secondLevelList);
                    } catch (Exception e) {
                        ErrorLogger.logThrowable("LogUtils", new Exception("Failed to parse JSON array: " + secondLevelList, e));
                    }
                }

                ErrorLogger.parseInto(firstArray, ErrorLogger.paramMap);
                ErrorLogger.parseInto(secondArray, ErrorLogger.optionMap);
            } catch (Exception e) {
                ErrorLogger.paramMap.clear();
                ErrorLogger.optionMap.clear();
                ErrorLogger.logThrowable("LogUtils", e);
            }
        }

        // When OAID collection is allowed, the OAID SDK is started and OaidInitCallback is handed
        // the context. If that setup throws, handleInitSuccess runs here, so init still completes.
        if (AdConfig.canGetOaid) {
            try {
                if (context.getApplicationContext() instanceof Application) {
                    OaidSdk.init((Application) context.getApplicationContext());
                    DeviceInfo.initOaid(context, new OaidInitCallback(this, context));
                }
            } catch (Throwable th) {
                ErrorLogger.logThrowable("QualarelSdk", th);
                DebugLog2.logError(
                        "QUALAREL", "Error during OAID initialization", th);
                handleInitSuccess(context);
            }
        } else {
            handleInitSuccess(context);
        }
    }

    /**
     * The flags are flipped and waiters woken first, so loaders blocked in waitForInit proceed
     * while device info, network info and the init reports are still being collected. Each
     * collection and step report has its own try, so one failure does not skip the rest; the outer
     * catch only logs.
     */
    public final void handleInitSuccess(Context context) {
        try {
            initInProgress = false;
            sdkReady = true;
            notifyWaiters();
            try {
                DeviceUtils.collectDeviceInfo(context);
            } catch (Throwable th) {
                ErrorLogger.logThrowable("QualarelSdk", th);
            }
            try {
                DeviceUtils.collectNetworkInfo(context);
            } catch (Throwable th) {
                ErrorLogger.logThrowable("QualarelSdk", th);
            }
            ErrorLogger.report(context, 1, 0, "");
            // Example: started at 1000 ms and now at 1450 ms, the duration is 450 ms.
            ErrorLogger.reportInitTime(
                    context, System.currentTimeMillis() - this.initStartTime);
            try {
                ErrorLogger.reportStep(context, 2);
            } catch (Throwable th) {
                ErrorLogger.logThrowable("QualarelSdk", th);
            }
            try {
                ErrorLogger.reportStep(context, 3);
            } catch (Throwable th) {
                ErrorLogger.logThrowable("QualarelSdk", th);
            }
            // Reports the config snapshot and also keeps it in configInfo.
            ErrorLogger.report(context, 1, 0, this.configInfo = buildConfigString());
        } catch (Throwable th) {
            ErrorLogger.logThrowable("QualarelSdk", th);
            DebugLog2.logError(
                    "QUALAREL", "Error in init success callback", th);
        }
    }

    /**
     * Parses the init reply body. A non-zero code, or a missing pipeData or configuration, ends
     * init with the code and message that AdErrorCodes maps it to. Otherwise it starts a new
     * session id and time and records a one-time id if there is none. It then re-installs the
     * crash handler on the main thread and applies the response.
     */
    public final void parseInitResponse(
            Context context, InitConfig initConfig, AdSdkInitCallback adSdkInitCallback, String str) {
        try {
            AdResponse response = AdResponseParser.parseAdResponse(str);
            // The token is stored even when the checks below reject the response.
            if (!TextUtils.isEmpty(response.token)) {
                AdConfig.token = response.token;
            }
            if (response.code != 0
                    || response.pipeData == null
                    || response.configuration == null) {
                initInProgress = false;
                notifyWaiters();
                ErrorLogger.report(
                        context, 1, 0, AdErrorCodes.messageFor(response.code));
                notifyInitFailed(
                        adSdkInitCallback,
                        AdErrorCodes.codeFor(response.code),
                        AdErrorCodes.messageFor(response.code));
                ErrorLogger.reportStatus(
                        context, AdErrorCodes.messageFor(response.code));
                return;
            }
            DeviceUtils.requestUuid = UUID.randomUUID().toString();
            DeviceUtils.sessionStartMillis = System.currentTimeMillis();
            // Written only when no one-time id exists yet, so later inits keep the first value.
            if (TextUtils.isEmpty(DeviceUtils.getOneTimeId())) {
                DeviceUtils.putPersistent(
                        "onetime", System.currentTimeMillis() + "");
            }
            runOnMainThread(
                    new Runnable() {
                        public final void run() {
                            QualarelSdk adSdk = QualarelSdk.this;
                            adSdk.installCrashHandler();
                        }
                    });
            // When the reply carries an IP, it is persisted and the response is applied on this
            // thread. Otherwise InitResultCallback applies it after the public IP lookup, whether
            // the lookup succeeds or fails.
            if (!TextUtils.isEmpty(response.ip)) {
                DeviceUtils.putPersistent("ip", response.ip);
                applyInitResponse(context, response);
                return;
            }
            DeviceInfo.fetchPublicIp(
                    new InitResultCallback(
                            this, context, initConfig, response));
        } catch (Throwable th) {
            // A parse or processing error releases init and wakes waiters before reporting, just
            // as a rejected response does.
            initInProgress = false;
            notifyWaiters();
            ErrorLogger.report(
                    context, 1, -1, ThrowableUtils.stackTraceOf(th));
            ErrorLogger.logThrowable("QualarelSdk", th);
            DebugLog2.logError(
                    "QUALAREL", "Error processing initialization response", th);
            notifyInitFailed(adSdkInitCallback, 10001, "Initialization response processing failed");
            ErrorLogger.reportStatus(
                    context,
                    "Response processing error: " + th.getMessage());
        }
    }

    /**
     * The four template load methods differ only in scene, the name used in logs and error text,
     * and the ad class their AdFactory builds; all of them go through loadAd.
     */
    public void loadFeedsAd(Context context, AdLoadParams adLoadParams, AdListener adListener) {
        loadAd(
                BidRequestEntity.SpaceScene.feeds,
                context,
                adLoadParams,
                adListener,
                "native",
                new AdFactory() {
                    public final TemplateAd create(
                            LoadCompletionHandler loadCompletionHandler, String str) {
                        return new FeedsAd(
                                context, adLoadParams, adListener, loadCompletionHandler, str);
                    }
                });
    }

    public void loadSplashAd(Context context, AdLoadParams adLoadParams, AdListener adListener) {
        loadAd(
                BidRequestEntity.SpaceScene.splash,
                context,
                adLoadParams,
                adListener,
                "splash",
                new AdFactory() {
                    public final TemplateAd create(
                            LoadCompletionHandler loadCompletionHandler, String str) {
                        return new SplashAd(
                                context, adLoadParams, adListener, loadCompletionHandler, str);
                    }
                });
    }

    public void loadInterstitialAd(
            Context context, AdLoadParams adLoadParams, AdListener adListener) {
        loadAd(
                BidRequestEntity.SpaceScene.interstitial,
                context,
                adLoadParams,
                adListener,
                "interstitial",
                new AdFactory() {
                    public final TemplateAd create(
                            LoadCompletionHandler adLoadRunnable, String str) {
                        return new PopupAd(
                                context, adLoadParams, adListener, adLoadRunnable, str);
                    }
                });
    }

    /**
     * The RewardVideoListener is passed where loadAd expects an AdListener, so it must be an
     * AdListener subtype; the same object is handed to RewardVideoAd.
     */
    public void loadRewardVideoAd(
            Context context, AdLoadParams adLoadParams, RewardVideoListener rewardVideoListener) {
        loadAd(
                BidRequestEntity.SpaceScene.incentive,
                context,
                adLoadParams,
                rewardVideoListener,
                "rewardVideo",
                new AdFactory() {
                    public final TemplateAd create(
                            LoadCompletionHandler adLoadRunnable, String str) {
                        return new RewardVideoAd(
                                context,
                                adLoadParams,
                                rewardVideoListener,
                                adLoadRunnable,
                                str);
                    }
                });
    }

    /**
     * Creates the completion handler on the caller's thread, with a fallback runnable that posts
     * notifyAdLoadError (60001) to the main thread. The rest of the work is queued on adExecutor.
     */
    public final void loadAd(
            final BidRequestEntity.SpaceScene sceneType,
            final Context context,
            final AdLoadParams adLoadParams,
            final AdListener adListener,
            final String str,
            final AdFactory factory) {
        final LoadCompletionHandler loadHandler = LoadCompletionHandler.create(
                sceneType, adLoadParams, null, new Runnable() {
                    public final void run() {
                        runOnMainThread(
                                new Runnable() {
                                    public void run() {
                                        notifyAdLoadError(adListener);
                                    }
                                });
                    }
                });
        adExecutor.execute(
                new Runnable() {
                    public void run() {
                        executeLoad(
                                loadHandler,
                                context,
                                adListener,
                                adLoadParams,
                                sceneType,
                                factory,
                                str);
                    }
                });
    }

    /**
     * Runs on adExecutor. The checks come in this order: a null context fails with 60013, null
     * params with 60015, a missing listener is only logged, and init not ready in time fails with
     * 10003. Each early exit reports through runIfInTime rather than calling the listener
     * directly.
     */
    public final void executeLoad(
            LoadCompletionHandler adLoadRunnable,
            Context context,
            final AdListener adListener,
            AdLoadParams adLoadParams,
            BidRequestEntity.SpaceScene spaceScene,
            AdFactory factory,
            String str) {
        String requestId;
        try {
            // Nothing is done once the handler's controller reports finished.
            if (!adLoadRunnable.controller.isFinished()) {
                if (context == null) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    AdErrorCodes.notifyListener(60013, adListener);
                                }
                            });
                    return;
                }
                if (adLoadParams == null) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    AdErrorCodes.notifyListener(60015, adListener);
                                }
                            });
                    return;
                }
                if (adListener == null) {
                    DebugLog2.logInfo(
                            "QUALAREL",
                            (String) AdErrorCodes.messages.get(
                                    Integer.valueOf(60011)));
                }
                // The wait is bounded by the handler's remaining time and by waitForInit's 5 s
                // cap: with 3000 ms left it waits up to 3 s, and with 8000 ms left up to 5 s.
                if (!waitForInit(adLoadRunnable.controller.remainingMillis())) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    AdErrorCodes.notifyListener(10003, adListener);
                                }
                            });
                    return;
                }
                // The timeout is set only after init is confirmed. Finished is checked again
                // because time has passed during the wait.
                adLoadRunnable.updateTimeout(spaceScene, adLoadParams);
                if (!adLoadRunnable.controller.isFinished()) {
                    // A 32-character id: a random 36-character UUID with its four dashes removed.
                    // It is stored as c_request_id and given to the ad object.
                    requestId = UUID.randomUUID().toString().replace("-", "");
                    DeviceUtils.putLocal("c_request_id", requestId);
                    if (appContext != null) {
                        // A failed load report is ignored so that it cannot abort the load.
                        try {
                            ErrorLogger.report(
                                    appContext,
                                    2,
                                    1,
                                    describeLoadParams(requestId, adLoadParams));
                        } catch (Throwable ignored) {
                        }
                    }
                    factory.create(adLoadRunnable, requestId).startLoad();
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logThrowable("QualarelSdk", th);
            DebugLog2.logError("QUALAREL", "Error loading " + str + " ad", th);
            if (adListener != null) {
                final Throwable th2 = th;
                final String str2 = str;
                adLoadRunnable.runIfInTime(
                        new Runnable() {
                            public void run() {
                                notifyAdLoadFailure(adListener, str2, th2);
                            }
                        });
            }
        }
    }

    /**
     * Mirrors loadAd for a NativeFeedListener. It always uses the feeds scene, and its fallback
     * runnable reports 60001 through notifyNoAdLoaded on the main thread.
     */
    public void loadSelfRenderAd(
            Context context, AdLoadParams adLoadParams, NativeFeedListener nativeFeedListener) {
        final LoadCompletionHandler loadHandler = LoadCompletionHandler.create(
                BidRequestEntity.SpaceScene.feeds, adLoadParams, null, new Runnable() {
                    public final void run() {
                        runOnMainThread(
                                new Runnable() {
                                    public void run() {
                                        notifyNoAdLoaded(nativeFeedListener);
                                    }
                                });
                    }
                });
        adExecutor.execute(
                new Runnable() {
                    public final void run() {
                        executeSelfRenderLoad(
                                loadHandler, context, nativeFeedListener, adLoadParams);
                    }
                });
    }

    /**
     * Uses the same checks and order as executeLoad, with one addition: an Activity context that
     * ActivityUtils.isAlive rejects fails with 70009 before any wait for init.
     */
    public final void executeSelfRenderLoad(
            LoadCompletionHandler adLoadRunnable,
            Context context,
            final NativeFeedListener nativeFeedListener,
            AdLoadParams adLoadParams) {
        String requestId;
        try {
            if (!adLoadRunnable.controller.isFinished()) {
                if (context == null) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    reportNullContext(nativeFeedListener);
                                }
                            });
                    return;
                }
                if (adLoadParams == null) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    reportNullParams(nativeFeedListener);
                                }
                            });
                    return;
                }
                if ((context instanceof Activity)
                        && !ActivityUtils.isAlive((Activity) context)) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    reportActivityNotVisible(nativeFeedListener);
                                }
                            });
                    return;
                }
                if (nativeFeedListener == null) {
                    DebugLog2.logInfo(
                            "QUALAREL",
                            (String) AdErrorCodes.messages.get(
                                    Integer.valueOf(60011)));
                }
                if (!waitForInit(adLoadRunnable.controller.remainingMillis())) {
                    adLoadRunnable.runIfInTime(
                            new Runnable() {
                                public void run() {
                                    reportLoadTimeout(nativeFeedListener);
                                }
                            });
                    return;
                }
                adLoadRunnable.updateTimeout(
                        BidRequestEntity.SpaceScene.feeds, adLoadParams);
                if (!adLoadRunnable.controller.isFinished()) {
                    requestId = UUID.randomUUID().toString().replace("-", "");
                    DeviceUtils.putLocal("c_request_id", requestId);
                    if (appContext != null) {
                        try {
                            ErrorLogger.report(
                                    appContext,
                                    2,
                                    1,
                                    describeLoadParams(requestId, adLoadParams));
                        } catch (Throwable ignored) {
                        }
                    }
                    // No reference to the SelfRenderAd is kept here; it gets the handler and
                    // request id, and bindPlayerCallback is called on it in place of startLoad.
                    new SelfRenderAd(
                            context,
                            requestId,
                            adLoadParams,
                            nativeFeedListener,
                            adLoadRunnable).bindPlayerCallback();
                }
            }
        } catch (Throwable th) {
            // Failures are reported with 60010 and a fixed selfRender prefix on the cause's
            // message.
            ErrorLogger.logThrowable("QualarelSdk", th);
            DebugLog2.logError("QUALAREL", "Error loading selfRender ad", th);
            if (nativeFeedListener != null) {
                final Throwable th2 = th;
                adLoadRunnable.runIfInTime(
                        new Runnable() {
                            public void run() {
                                invokeLoadError(
                                        nativeFeedListener,
                                        60010,
                                        "Failed to load selfRender ad: "
                                                + th2.getMessage());
                            }
                        });
            }
        }
    }
}
