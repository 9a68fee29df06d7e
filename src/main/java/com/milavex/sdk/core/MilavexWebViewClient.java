/*
 * WebView client for ad landing pages. It keeps http and https navigation inside the view and
 * sends other schemes to the system or back to the original url, depending on the remote hap
 * setting and a configured scheme list. The platform's unsupported-scheme error (-10) swaps in a
 * local notice page. For a non-web scheme found in neither scheme list, an "h_url" report is sent
 * at most once per client, when remote config enables it.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.milavex.sdk.base.manager.AdSdkConfig;
import com.milavex.sdk.base.models.MilavexAdUnit;

import java.util.Map;

public class MilavexWebViewClient extends WebViewClient {
    private String url;
    /**
     * Counts external opens of schemes found in hConfig; with hap 0, only the first such open is
     * allowed.
     */
    private int redirectCount = 0;
    private MilavexAdUnit adUnit;
    private boolean hUrlReported = false;

    public MilavexWebViewClient(String url, MilavexAdUnit milavexAdUnit) {
        this.url = url;
        this.adUnit = milavexAdUnit;
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        AdLog.info("MilaVexWebClient onReceivedError " + errorCode + " " + description + " " + failingUrl);
        if (errorCode == -10) {
            // Replaces the failed page with a centred notice saying the page type is not
            // supported.
            webView.loadData("<html><title>暂不支持的类型</title><head><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>body { display: flex; justify-content: center; align-items: center; height: 100vh; margin: 0; }</style></head><h2>暂不支持的网页类型!</h2></html>", "text/html", "UTF-8");
        } else {
            super.onReceivedError(webView, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String requestUrl) {
        try {
            Context context = webView.getContext();
            Uri uri = Uri.parse(requestUrl);
            String scheme = uri.getScheme();
            uri.getHost();
            int hap = AdSdkConfig.getInstance().getHap();
            String hConfig = AdSdkConfig.getInstance().getHConfig();
            // A second scheme list, used only in the report condition below.
            String argss = AesCipher.decrypt("jbv7R8tO5dnQ1RmY8b1mlvYBSQ7FHgsKO5w+Kr1H1Ts/Yxl1vnUjD8niWcqe0NMhfvxEjlahKqa+lhu9HyhwSnDvhztrHJI=", "gt_android_point");
            AdLog.debug("MilaVexWebClient dpStr scheme " + argss);
            AdConfigItem activeConfig = AdSdkConfig.getInstance().getRemoteConfig().activeConfig;
            if (!TextUtils.isEmpty(scheme)) {
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    try {
                        if (!hConfig.contains(scheme.toLowerCase()) && !argss.contains(scheme.toLowerCase()) && !hUrlReported) {
                            Map paramsMap = activeConfig.params;
                            boolean hasParams = paramsMap != null;
                            // A null params map makes containsKey throw, and the catch below
                            // swallows it, so no report is sent.
                            if (paramsMap.containsKey("bPoint") & hasParams && ((AdSettingValue) activeConfig.params.get("bPoint")).content.contains("h_url")) {
                                hUrlReported = true;
                                CrashReporter.report("h_url", "", this.adUnit, null, new SchemeExtWriter(this, scheme));
                            }
                        }
                    } catch (Exception e) {
                        // reporting is best-effort
                    }
                    if (hap != 1 && (hap != 0 || this.redirectCount <= 0 || !hConfig.contains(scheme.toLowerCase()))) {
                        if (hConfig.contains(scheme.toLowerCase())) {
                            this.redirectCount++;
                        }
                        ReceiverAndIntentUtils.openUri(context, Uri.parse(requestUrl));
                        return true;
                    }
                    webView.loadUrl(this.url);
                    return true;
                }
            }
            // http, https and scheme-less urls are loaded in this same view.
            webView.loadUrl(requestUrl);
        } catch (Throwable t) {
            // Any exception is only logged; the navigation is still consumed by returning true.
            AdLog.error(" webview client error: " + t.getMessage());
        }
        return true;
    }

    public static String getUrl(MilavexWebViewClient milavexWebViewClient) {
        return milavexWebViewClient.url;
    }
}
