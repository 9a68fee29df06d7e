/*
 * Keeps a browser user-agent string, plus an encoded copy and its save time in the "valnolix_sp"
 * preferences, treating the copy as fresh for two days. loadUserAgent refreshes from WebSettings
 * when the cache is stale and posts a WebViewUserAgentTask to the main thread as a fallback if
 * that yields nothing. loadUserAgentFromWebView reads a WebView's settings instead and stores the
 * result the same way, skipping the work while the cache is fresh.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.valnolix.ads.common.cryptor.Cryptor;

public final class UserAgentManager {
    /**
     * Two days in milliseconds, 172,800,000, which fits in int arithmetic before widening to long.
     */
    private static final long USER_AGENT_EXPIRE = 2 * 24 * 60 * 60 * 1000;

    public volatile String userAgent;

    public static UserAgentManager instance;

    public static void loadUserAgent(UserAgentManager manager, Context context) {
        // With a fresh cache, the stored encoded string is read only to test that it is non-blank,
        // and the userAgent field is left unchanged on this path.
        boolean cacheValid = isUserAgentCacheValid(context);
        String currentUserAgent = "";
        if (cacheValid) {
            currentUserAgent = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getString("userAgent_encode", "");
        } else {
            try {
                // Falls back to the JVM's http.agent property when WebSettings returns blank. The
                // string is stored encoded, and commit writes synchronously before the timestamp
                // is saved.
                String defaultUserAgent = WebSettings.getDefaultUserAgent(context);
                if (JsonUtils.isNullString(defaultUserAgent)) {
                    defaultUserAgent = System.getProperty("http.agent");
                }
                manager.userAgent = defaultUserAgent;
                String encodedUserAgent = Cryptor.encode(defaultUserAgent);
                SharedPreferences.Editor editor = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
                editor.putString("userAgent_encode", encodedUserAgent);
                editor.commit();
                long currentTime = System.currentTimeMillis();
                SharedPreferences.Editor timeEditor = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
                timeEditor.putLong("updateUserAgentTime", currentTime);
                timeEditor.commit();
                currentUserAgent = defaultUserAgent;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when the refresh threw or both sources were blank.
        if (JsonUtils.isNullString(currentUserAgent)) {
            // Fall back to reading the user agent from a WebView on the main thread
            WebViewUserAgentTask task = new WebViewUserAgentTask(manager, context);
            MainThreadHandler.handler.post(task);
        }
    }

    public static void loadUserAgentFromWebView(UserAgentManager manager, Context context) {
        // Returns early when a fresh cache exists, so a value saved in the meantime is kept.
        if (isUserAgentCacheValid(context)) {
            return;
        }
        try {
            // On Android a WebView must be created on the UI thread, so this method has to run
            // there.
            String webViewUserAgent = new WebView(context).getSettings().getUserAgentString();
            if (JsonUtils.isNullString(webViewUserAgent)) {
                webViewUserAgent = System.getProperty("http.agent");
            }
            manager.userAgent = webViewUserAgent;
            String encodedUserAgent = Cryptor.encode(webViewUserAgent);
            SharedPreferences.Editor editor = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
            editor.putString("userAgent_encode", encodedUserAgent);
            editor.commit();
            long currentTime = System.currentTimeMillis();
            SharedPreferences.Editor timeEditor = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).edit();
            timeEditor.putLong("updateUserAgentTime", currentTime);
            timeEditor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static UserAgentManager getInstance() {
        if (instance == null) {
            synchronized (UserAgentManager.class) {
                if (instance == null) {
                    instance = new UserAgentManager();
                }
            }
        }
        return instance;
    }


    /**
     * Stale when the encoded value is blank or the save time is missing, since the default of 0
     * makes the age huge; e.g. a value saved one day ago gives 86,400,000 < 172,800,000, so it is
     * valid.
     */
    public static boolean isUserAgentCacheValid(Context context) {
        String cachedEncodedUserAgent = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getString("userAgent_encode", "");
        if (TextUtils.isEmpty(cachedEncodedUserAgent)) {
            return false;
        }
        long lastUpdateTime = context.getSharedPreferences("valnolix_sp", Context.MODE_PRIVATE).getLong("updateUserAgentTime", 0L);
        long currentTime = System.currentTimeMillis();
        return (currentTime - lastUpdateTime) < USER_AGENT_EXPIRE;
    }
}
