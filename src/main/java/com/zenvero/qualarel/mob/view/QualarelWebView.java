/*
 * Embeds web content with JavaScript, DOM storage, cookies (third-party included) and
 * wide-viewport settings applied at construction, then installs an QualarelWebViewClient. Every URL
 * load passes through loadUrl. It sends links whose path ends in .apk to an external browser and
 * loads them in the view only if that hand-off fails. The external launch helpers all end in
 * startIntentSafely, which turns every failure into a false return instead of an exception.
 */
package com.zenvero.qualarel.mob.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import logging.ErrorLogger;

/**
 * 内置 WebView
 */
public class QualarelWebView extends WebView {

    public QualarelWebView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Case-insensitive check on the path part only: the query and fragment are cut off first,
     * taking whichever of '?' or '#' comes earlier. For "a.APK?x=1" end is 5 and ".APK" matches;
     * for "a.apk#f?q" the '#' at 5 wins; a URL with fewer than four characters before the cut
     * returns false.
     */
    public static boolean isApkUrl(String url) {
        try {
            if (TextUtils.isEmpty(url)) return false;
            int end = url.length();
            int q = url.indexOf('?');
            int h = url.indexOf('#');
            if (q >= 0) end = q;
            if (h >= 0 && h < end) end = h;
            if (end < 4) return false;
            return url.regionMatches(true, end - 4, ".apk", 0, 4);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns false rather than throwing when the intent is null, the host activity is finishing
     * or destroyed, or startActivity fails (for example when no activity matches). A non-Activity
     * context needs FLAG_ACTIVITY_NEW_TASK for startActivity to succeed, so the flag is added only
     * in that branch.
     */
    public final boolean startIntentSafely(Intent intent) {
        if (intent == null) return false;
        Context context = getContext();
        if (context == null) return false;
        try {
            if (context instanceof android.app.Activity) {
                android.app.Activity activity = (android.app.Activity) context;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return false;
                }
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public final boolean openInBrowser(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // CATEGORY_BROWSABLE limits resolution to activities that accept links opened from a
            // browser context.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            return startIntentSafely(intent);
        } catch (Throwable e) {
            return false;
        }
    }

    public final boolean openWithChooser(String url) {
        if (TextUtils.isEmpty(url)) return false;
        try {
            Intent base = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            Context context = getContext();
            if (context == null) return false;
            android.content.pm.PackageManager pm = context.getPackageManager();
            if (pm == null) return false;
            // Resolving first lets the method return false when nothing can handle the URL,
            // instead of showing a chooser with no targets.
            List<android.content.pm.ResolveInfo> resolveInfos = pm.queryIntentActivities(base, 0);
            if (resolveInfos == null || resolveInfos.isEmpty()) {
                return false;
            }
            Intent chooser = Intent.createChooser(base, "");
            return startIntentSafely(chooser);
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public final void loadUrl(String url) {
        // If the browser launch fails, execution falls through so the APK URL is still loaded
        // inside this view.
        if (isApkUrl(url)) {
            if (openInBrowser(url)) {
                return;
            }
        }
        super.loadUrl(url);
    }

    public QualarelWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        try {
            WebSettings s = getSettings();
            s.setJavaScriptEnabled(true);
            s.setLoadsImagesAutomatically(true);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // These optional settings have their own try, so a failure here still lets the cookie
            // setup and the WebViewClient below run.
            try {
                s.setDomStorageEnabled(true);
                s.setDatabaseEnabled(true);
                s.setJavaScriptCanOpenWindowsAutomatically(true);
                s.setUseWideViewPort(true);
                s.setLoadWithOverviewMode(true);
                s.setCacheMode(WebSettings.LOAD_DEFAULT);
            } catch (Throwable e) {
            }
            // Looked up by name, so the call is skipped, with the error ignored, where this
            // WebSettings method does not exist; an empty set is passed as the allow list.
            try {
                WebSettings.class
                        .getMethod("setRequestedWithHeaderOriginAllowList", Set.class)
                        .invoke(s, Collections.emptySet());
            } catch (Throwable e) {
            }
            try {
                CookieManager cm = CookieManager.getInstance();
                cm.setAcceptCookie(true);
                // Third-party cookie acceptance is set per WebView, so it is applied to this
                // instance.
                cm.setAcceptThirdPartyCookies(this, true);
            } catch (Throwable e) {
            }
            final boolean[] loadHandled = new boolean[]{false};
            setWebViewClient(new callback.QualarelWebViewClient(this, loadHandled));
        } catch (Throwable e) {
            ErrorLogger.log("QualarelWebView", e);
        }
    }

}
