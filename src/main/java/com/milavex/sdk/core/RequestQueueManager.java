/*
 * Holds process-wide networking state in static fields: a lazily resolved user agent, several
 * request queues and a bitmap-caching image loader. initialize must run first. Before it runs, the
 * queue getters return null, except getLazyDefaultQueue, which is the only method that builds the
 * default queue. Each queue is an ActivityLifecycleWatcher over HttpStack.create(10000) wrapped in
 * HttpStackAdapter. The queues differ in network type, in their two integer arguments and, for the
 * main-thread queue, in a delivery bound to the main looper. Creation uses double-checked locking
 * on the class lock, so repeated or concurrent initialize calls build each queue once.
 */
package com.milavex.sdk.core;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.milavex.sdk.share.network.ResponseDelivery;

import java.util.HashSet;

/**
 * API功能：网络请求管理类
 */
public abstract class RequestQueueManager {
    /**
     * Resolved WebView agent, which getUserAgent hands out; it stays null until fetchUserAgent
     * stores a value.
     */
    private static volatile String userAgent;
    /**
     * Fallback agent: the system http.agent property until initialize replaces it with the cached
     * value.
     */
    private static volatile String defaultUserAgent;
    private static volatile ActivityLifecycleWatcher apiQueue,imageQueue,defaultQueue,downloadQueue,reportQueue;
    private static final String systemUserAgent = System.getProperty("http.agent");
    private static volatile WebImageLoader webImageLoader;
    private static volatile BodyCache bodyCache = null;

    private static ActivityLifecycleWatcher mainThreadQueue;
    /**
     * getExtraAgentTokens returns this same instance rather than a copy, so callers see later
     * additions.
     */
    private static final HashSet extraAgentTokens = new HashSet<String>();

    static {
        defaultUserAgent = systemUserAgent;
    }

    public static ActivityLifecycleWatcher getDefaultQueue() {
        return defaultQueue;
    }

    public static String getUserAgent(Context context) {
        Checks.notNull(context);
        // Application.getProcessName needs API 28, so older devices always go on to the lookup
        // below.
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = Application.getProcessName();
            // In the package's ":milavex" process the WebView is never queried; the cached or
            // system agent is used instead.
            if (TextUtils.equals(processName, context.getPackageName() + ":milavex")) {
                userAgent = defaultUserAgent;
                return userAgent;
            }
        }

        String current = userAgent;
        // An empty but non-null value also falls through here. The locked check below fetches only
        // on null, so an empty agent is returned as is and no new fetch starts.
        if (!TextUtils.isEmpty(current)) {
            return current;
        } else {
            String pending;
            synchronized (RequestQueueManager.class) {
                pending = userAgent;
                // Until the first fetch stores a value, each call that reaches this point
                // schedules another fetch and returns null.
                if (pending == null) {
                    // the WebView user agent is read off the calling thread; callers get null until it arrives
                    SdkExecutors.AdEventBus.getExecutor().execute(() -> {
                            fetchUserAgent(context);
                    });
                }
            }
            return pending;
        }
    }

    public static ActivityLifecycleWatcher getReportQueue() {
        return reportQueue;
    }

    public static void addUserAgentToken(String token) {
        extraAgentTokens.add(token);
    }

    public static HashSet getExtraAgentTokens() {
        return extraAgentTokens;
    }

    private static void fetchUserAgent(Context context) {
        try {
            long startTime = System.currentTimeMillis();
            // A successful read is also saved under user-agent-cache, and initialize loads that
            // key as the fallback on the next start.
            userAgent = WebSettings.getDefaultUserAgent(context);
            long endTime = System.currentTimeMillis();
            AdLog.verbose("getUA time " + (endTime - startTime) + " \n  ua = " + userAgent);
            PreferenceStore.save("user-agent-cache", userAgent);
        } catch (Exception e) {
            // With a non-empty fallback the agent becomes the fallback, and no further fetch is
            // scheduled. Otherwise userAgent stays null, and the next getUserAgent call tries
            // again.
            if (!TextUtils.isEmpty(defaultUserAgent)) {
                userAgent = defaultUserAgent;
            }

            AdLog.error("Failed to get user agent", e);
        }
    }

    public static ActivityLifecycleWatcher getApiQueue() {
        return apiQueue;
    }

    public static void initialize(Context context) {
       // This must run before getUserAgent so the ":milavex" path and the failure fallback use the
       // cached agent. It falls back to the system "http.agent" property.
       defaultUserAgent =PreferenceStore.getInstance().getString("user-agent-cache",systemUserAgent);
        getUserAgent(context);
        if(apiQueue ==null){
            synchronized (RequestQueueManager.class){
                if(apiQueue ==null){
                    HttpStack stack = HttpStack.create( 10000);
                    HttpStackAdapter stack2 = new HttpStackAdapter(stack);
                    BasicNetwork network = new BasicNetwork(stack2);
                    apiQueue = new ActivityLifecycleWatcher(network, 1,2);
                }
            }
        }

        if(imageQueue ==null){
            synchronized (RequestQueueManager.class){
                if(imageQueue ==null){
                    HttpStack stack = HttpStack.create( 10000);
                    HttpStackAdapter stack2 = new HttpStackAdapter(stack);
                    // Only the image queue uses CachedNetwork, backed by a ByteArrayPool sized
                    // 4096.
                    CachedNetwork network = new CachedNetwork(stack2,new ByteArrayPool(4096));
                    imageQueue = new ActivityLifecycleWatcher(network, 1,6);
                }
            }
        }

        if(mainThreadQueue ==null){
            synchronized (RequestQueueManager.class){
                if(mainThreadQueue ==null){
                    HttpStack stack = HttpStack.create( 10000);
                    HttpStackAdapter stack2 = new HttpStackAdapter(stack);
                    BasicNetwork network = new BasicNetwork(stack2);
                    // Responses for this queue are delivered through a Handler on the main looper;
                    // the other queues use the constructor without a delivery.
                    ResponseDelivery delivery = new ResponseDelivery(new Handler(Looper.getMainLooper()));
                    mainThreadQueue = new ActivityLifecycleWatcher(network, 2,10,delivery);
                }
            }
        }

        if(downloadQueue ==null){
            synchronized (RequestQueueManager.class){
                if(downloadQueue ==null){
                    HttpStack stack = HttpStack.create( 10000);
                    HttpStackAdapter stack2 = new HttpStackAdapter(stack);
                    BasicNetwork network = new BasicNetwork(stack2);
                    downloadQueue = new ActivityLifecycleWatcher(network, 2,10);
                }
            }
        }
        // This block must follow the image queue block, because the loader takes imageQueue and
        // would otherwise receive null.
        if(webImageLoader ==null){
            synchronized (RequestQueueManager.class){
                if(webImageLoader ==null){
                    ActivityLifecycleWatcher requestQueue = imageQueue;
                    int maxCacheSize = DeviceCheckHelper.getBitmapCacheSize(context);
                    BitmapCache bitmapCache = new BitmapCache(maxCacheSize);
                    BitmapCacheAdapter cache = new BitmapCacheAdapter(bitmapCache);
                    webImageLoader= new WebImageLoader(requestQueue, context, cache);
                }
            }
        }

        if(reportQueue ==null){
            synchronized (RequestQueueManager.class){
                if(reportQueue ==null){
                    HttpStack stack ;
                    HttpStackAdapter stack2;
                    BasicNetwork basicNetwork;
                    stack = HttpStack.create( 10000);
                    stack2 = new HttpStackAdapter(stack);
                    basicNetwork = new BasicNetwork(stack2);
                    // bodyCache is created inside the report-queue block, so it exists once the
                    // report queue does. The nested lock on the same class is reentrant.
                    if(bodyCache ==null){
                        synchronized (RequestQueueManager.class){
                            if(bodyCache ==null){
                                bodyCache = new DefaultBodyCache();
                            }
                        }
                    }
                    reportQueue = new ActivityLifecycleWatcher(basicNetwork, 1,10);
                }
            }
        }

    }

    public static ActivityLifecycleWatcher getDownloadQueue() {
        return downloadQueue;
    }

    public static ActivityLifecycleWatcher getImageQueue() {
        return imageQueue;
    }

    public static ActivityLifecycleWatcher getMainThreadQueue() {
        return mainThreadQueue;
    }

    public static String getUserAgentOrDefault() {
        // Never starts a fetch; it returns the fallback whenever the resolved agent is null or
        // empty.
        return TextUtils.isEmpty(userAgent) ? defaultUserAgent : userAgent;
    }

    public static ActivityLifecycleWatcher getLazyDefaultQueue() {
        // initialize does not create this queue, so getDefaultQueue returns null until this method
        // has run once.
        if (defaultQueue == null) {
            synchronized (RequestQueueManager.class) {
                if (defaultQueue == null) {
                    HttpStack stack ;
                    HttpStackAdapter stack2;
                    BasicNetwork basicNetwork;
                    stack = HttpStack.create( 10000);
                    stack2 = new HttpStackAdapter(stack);
                    basicNetwork = new BasicNetwork(stack2);
                    defaultQueue = new ActivityLifecycleWatcher(basicNetwork, 2,5);
                    return defaultQueue;
                }
            }
        }
        return defaultQueue;
    }
}
