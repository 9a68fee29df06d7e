/*
 * Decides, for a landing-page WebView, which navigations stay in the WebView and which go to
 * another app. Both shouldOverrideUrlLoading overloads and openInitialUrl feed handleOverride. It
 * gives http, https, about, javascript, data, blob and scheme-less URLs back to the WebView, drops
 * a repeat of the same URL within 300 ms, and passes the rest to handleExternalUrl. That method
 * checks the scheme blacklist, then starts a resolvable Intent when canUseDpl is set, then loads
 * an http fallback declared in the Intent. Per-scheme hit counts and the debounce state live on
 * the instance until clearBlackScheme resets them.
 */
package com.valnolix.ads.core.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.AppUtils;
import com.valnolix.ads.common.utils.JsonUtils;
import com.valnolix.ads.core.modle.ConfigHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 落地页 WebViewClient：WebView 自身能处理的链接留在 WebView 中打开，
 * 其他 scheme 按黑名单、deeplink 唤起和 HTTP fallback 的顺序处理。
 */
public class ValnoLixWebViewClient extends WebViewClient {

    /* deeplink Intent extras 中声明 HTTP fallback 地址的键名。 */
    private static final String EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url";
    private static final String EXTRA_FALLBACK_URL = "fallback_url";

    /* 同一 URL 在该时间窗口内重复回调时只处理一次。 */
    private static final long OVERRIDE_DEBOUNCE_MS = 300L;

    /**
     * Only the last handled URL and its uptime are kept, so alternating URLs A, B, A are each
     * handled.
     */
    private String lastOverrideUrl;
    private long lastOverrideAt;

    /**
     * Deeplink 能力开关：为 true 时才尝试直接唤起外部 App。
     */
    private boolean canUseDpl = false;

    private final Context context;

    private final WebViewClientCallback callback;

    /* 每个 scheme 的命中计数，用于与配置的上限比较。 */
    private final HashMap<String, Integer> blackSchemeMap = new HashMap<>();

    public ValnoLixWebViewClient(Context context, WebViewClientCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * 从 deeplink Intent extras 中解析声明的 HTTP fallback 地址。返回：
     * - 命中 -> 对应 http/https URL；
     * - 未命中、空串、非 http/https 协议 -> 空串。
     */
    public static String extractHttpFallbackUrl(String deeplinkUrl) {
        // Fallbacks come from Intent extras, so only an intent: URI carrying a string extra such
        // as S.browser_fallback_url supplies one.
        Intent intent = parseExternalIntent(deeplinkUrl);
        if (intent == null) {
            return "";
        }
        // fallback_url is read only when browser_fallback_url is missing or empty.
        String candidate = intent.getStringExtra(EXTRA_BROWSER_FALLBACK_URL);
        if (TextUtils.isEmpty(candidate)) {
            candidate = intent.getStringExtra(EXTRA_FALLBACK_URL);
        }
        if (TextUtils.isEmpty(candidate)) {
            return "";
        }
        String scheme = schemeOf(candidate);
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return candidate;
        }
        return "";
    }

    /**
     * Always returns true, so the WebView never loads a non-web scheme itself, whether the URL was
     * opened, replaced by a fallback or dropped.
     */
    private boolean handleExternalUrl(WebView view, String url, String referrerPackage) {
        if (isBlacklisted(url)) {
            AdLog.debug("Deeplink blocked: " + schemeOf(url));
            loadHttpFallback(view, url);
            return true;
        }

        if (canUseDpl && openExternalIntent(url, referrerPackage)) {
            AdLog.debug("has app deepLink jump success");
            return true;
        }

        if (loadHttpFallback(view, url)) {
            return true;
        }

        AdLog.debug("no app deepLink jump failed");
        return true;
    }

    private boolean handleOverride(WebView view, String url) {
        // Returning false lets the WebView load empty and web-loadable URLs itself.
        if (TextUtils.isEmpty(url) || isWebViewHandledUrl(url)) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // Example: the same URL again after 100 ms returns true and does nothing, while after 300
        // ms or more it is handled again. A swallowed repeat does not update lastOverrideAt, so
        // the window is not extended.
        if (url.equals(lastOverrideUrl) && now - lastOverrideAt < OVERRIDE_DEBOUNCE_MS) {
            return true;
        }
        lastOverrideUrl = url;
        lastOverrideAt = now;
        return handleExternalUrl(view, url, callback != null ? callback.referPackageName() : null);
    }

    /**
     * 黑名单命中判断：
     * 1) scheme 不在配置的黑名单中时返回 false；
     * 2) 命中时累加计数，计数达到配置的上限（或上限缺失）时返回 true；
     * 3) 异常时返回 false。
     */
    private boolean isBlacklisted(String url) {
        try {
            String scheme = schemeOf(url);
            if (TextUtils.isEmpty(scheme)) {
                return false;
            }
            HashMap<String, Integer> blackScheme = ConfigHolder.getInstance().blackScheme;
            if (blackScheme == null || !blackScheme.containsKey(scheme)) {
                return false;
            }
            // The first hit stores 0, so the stored value is hits minus one. With a limit of 2,
            // hits one and two store 0 and 1 and pass, and the third stores 2 and is blocked. A
            // limit of 0 blocks the first hit.
            Integer stored = blackSchemeMap.get(scheme);
            blackSchemeMap.put(scheme, stored == null ? 0 : stored + 1);
            Integer maxCount = blackScheme.get(scheme);
            Integer counted = blackSchemeMap.get(scheme);
            // A scheme listed with a null limit is blocked on every hit.
            if (maxCount == null || counted == null) {
                return true;
            }
            return counted >= maxCount;
        } catch (Throwable t) {
            AdLog.error("check black scheme error: " + t.getMessage());
            return false;
        }
    }

    private static boolean isMainFrame(WebResourceRequest request) {
        return request != null && request.isForMainFrame();
    }

    /**
     * 无 scheme 或 scheme 为 WebView 自身可处理的协议时返回 true，
     * 其余第三方 scheme 交给 handleExternalUrl 处理。
     */
    public static boolean isWebViewHandledUrl(String url) {
        String scheme = schemeOf(url);
        if (scheme.length() == 0) {
            return true;
        }
        return "http".equals(scheme)
                || "https".equals(scheme)
                || "about".equals(scheme)
                || "javascript".equals(scheme)
                || "data".equals(scheme)
                || "blob".equals(scheme);
    }

    /**
     * Returns false when there is no http fallback or the view is null, so handleExternalUrl can
     * log that nothing opened.
     */
    private boolean loadHttpFallback(WebView view, String deeplinkUrl) {
        String fallbackUrl = extractHttpFallbackUrl(deeplinkUrl);
        if (!TextUtils.isEmpty(fallbackUrl) && view != null) {
            AdLog.debug("deeplink fallback to http");
            view.loadUrl(fallbackUrl);
            return true;
        }
        return false;
    }

    /**
     * 把 deeplink 字符串解析成 Intent，能解析到 Activity 时交给系统唤起。
     */
    private boolean openExternalIntent(String deeplinkUrl, String referrerPackage) {
        try {
            Intent intent = parseExternalIntent(deeplinkUrl);
            if (intent == null) {
                return false;
            }
            if (!JsonUtils.isNullString(referrerPackage)) {
                intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + referrerPackage));
            }
            Context ctx = context;
            ArrayList<?> installed = AppUtils.installedSchemes;
            try {
                PackageManager pm = ctx.getPackageManager();
                // MATCH_DEFAULT_ONLY is tried first and then no flags, so an activity without the
                // DEFAULT category still counts. If neither resolves, nothing starts and the
                // caller tries the fallback.
                if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null
                        && pm.resolveActivity(intent, 0) == null) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            AdLog.debug("no app deepLink jump failed");
            return false;
        }
    }

    /**
     * 把原始深链字符串解析成 Intent，并清除 component 与 selector。
     * 非法/空串返回 null。
     */
    public static Intent parseExternalIntent(String originalUrl) {
        if (TextUtils.isEmpty(originalUrl)) {
            return null;
        }
        try {
            // With URI_INTENT_SCHEME an intent: URI keeps its parsed extras, and any other scheme
            // becomes a view Intent with the URL as its data.
            Intent intent = Intent.parseUri(originalUrl, Intent.URI_INTENT_SCHEME);
            if (intent == null) {
                return null;
            }
            // Clearing the component and selector makes the system choose the target from action,
            // data and categories instead of a class named in the URI.
            intent.setComponent(null);
            intent.setSelector(null);
            // setFlags replaces every flag parsed from the URI with NEW_TASK, which startActivity
            // needs when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the lowercased text before the first colon if it is a letter followed by letters,
     * digits, '+' or '-'. Otherwise it returns the empty string, which covers null, no colon, a
     * leading colon or any '.'. Examples: "Tel:1" gives "tel", while "1x:y" and "a.b:80" both give
     * "".
     */
    public static String schemeOf(String url) {
        if (url == null) {
            return "";
        }
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return "";
        }
        for (int i = 0; i < colon; i++) {
            char c = url.charAt(i);
            if (c == '.') {
                return "";
            }
            boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
            boolean digit = i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-');
            if (!letter && !digit) {
                return "";
            }
        }
        return url.substring(0, colon).toLowerCase();
    }

    /**
     * Resets the hit counts and the debounce state, so blacklist limits count from zero again and
     * the next URL is not taken as a repeat.
     */
    public void clearBlackScheme() {
        blackSchemeMap.clear();
        lastOverrideUrl = null;
        lastOverrideAt = 0;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (callback != null) {
            // Reports setStart false and setOver true here, and onPageStarted sends the opposite
            // pair.
            callback.setWebViewProgress(view.getProgress(), false, true);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (callback != null) {
            callback.setWebViewProgress(view.getProgress(), true, false);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        // Only main-frame errors are logged, with -1 standing for a missing response.
        if (!isMainFrame(request)) {
            return;
        }
        int statusCode = errorResponse == null ? -1 : errorResponse.getStatusCode();
        AdLog.error("landing page http error: " + statusCode);
    }

    /**
     * Web-loadable targets load directly. Other schemes go through handleOverride and so get the
     * debounce, blacklist, deeplink and fallback steps.
     */
    public void openInitialUrl(WebView webView, String targetUrl) {
        if (webView == null || TextUtils.isEmpty(targetUrl)) {
            AdLog.error("landing page url empty");
            return;
        }
        if (isWebViewHandledUrl(targetUrl)) {
            webView.loadUrl(targetUrl);
            return;
        }
        handleOverride(webView, targetUrl);
    }

    public void setCanUseDpl(boolean canUseDpl) {
        this.canUseDpl = canUseDpl;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleOverride(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL returns false, leaving the navigation to the WebView.
        if (request == null || request.getUrl() == null) {
            return false;
        }
        return handleOverride(view, request.getUrl().toString());
    }

    /**
     * 回调：
     * 1) setWebViewProgress()：页面开始/结束时上报进度；
     * 2) referPackageName()：唤起外部 App 时作为 referrer 的包名，可为 null。
     */
    public interface WebViewClientCallback {
        void setWebViewProgress(int progress, boolean setStart, boolean setOver);

        String referPackageName();

        boolean needInterrupt();
    }
}
