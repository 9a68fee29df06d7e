package com.evvolin.ssp.ad;

import android.net.Uri;
import android.text.TextUtils;

import com.evvolin.ssp.open.comm.UBiXWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class WebUrlHandler implements ConfirmCallback {

    public final PendingNavigation request;

    public WebUrlHandler(PendingNavigation request) {
        this.request = request;
    }

    @Override
    public void onConfirm(ConfirmDialog dialog, HashMap hashMap) {
        // An empty or null URL ends the confirm with nothing loaded or opened.
        if (TextUtils.isEmpty(this.request.url)) {
            return;
        }
        Uri parse = Uri.parse(this.request.url);
        // The scheme is lower-cased, so mixed-case schemes such as "HTTPS" still take the
        // in-WebView branch.
        String scheme = parse.getScheme().toLowerCase();
        boolean equals = scheme.equals("http");
        if (equals || scheme.equals("https")) {
            this.request.webView.loadUrl(this.request.url);
            WebNavigationController controller = this.request.controller;
            controller.urlLoaded = true;
            ArrayList arrayList = controller.findRules(parse);
            if (arrayList != null && !arrayList.isEmpty()) {
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    UrlRule rule = (UrlRule) arrayList.get(i);
                    // Locked rules stay active; the scheme check gets the scheme as parsed, not
                    // the lower-cased one.
                    if (!rule.locked && rule.matchesScheme(parse.getScheme()) && rule.matchesHost(parse.getHost())) {
                        rule.active = false;
                    }
                }
            }
        } else {
            String host = parse.getHost();
            // The check uses the lower-cased scheme but the host as parsed.
            if ("ubixad".equals(scheme) && "mini_program".equals(host)) {
                WebNavigationController miniController = this.request.controller;
                String str = this.request.url;
                int mode = WebNavigationController.mode;
                int urlType = miniController.getUrlType(str);
                WebPageListener miniListener = this.request.controller.listener;
                if (miniListener != null) {
                    ((UBiXWebViewActivity) miniListener).applyUrlType(urlType);
                }
            }
            // Every non-http(s) scheme is handed off outside the WebView
            PendingNavigation pending = this.request;
            WebNavigationController controller = pending.controller;
            WebPageListener listener = controller.listener;
            // Track info is passed only when a listener exists; otherwise null is passed.
            ThreadPools.openUrl(controller.context, pending.url, listener != null ? ((UBiXWebViewActivity) listener).trackInfo : null);
        }
    }

    @Override
    public void onCancel() {
        // Dismissing the prompt by cancelling leaves the navigation undone.
        this.request.controller.promptShowing = false;
    }

    @Override
    public void onDismiss() {
        this.request.controller.promptShowing = false;
    }

    @Override
    public void onShow(ConfirmDialog dialog) {
    }
}
