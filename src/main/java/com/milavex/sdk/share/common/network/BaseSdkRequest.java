/*
 * Common base for SDK HTTP requests. It sets a fixed retry policy and turns caching off when
 * constructed, turns the string parameters into a JSON request body, and builds the headers sent
 * with each request. The URL given to the constructor is kept apart from whatever getUrl reports.
 * getHeaders checks that stored URL to decide whether to add a language header.
 */
package com.milavex.sdk.share.common.network;

import android.text.TextUtils;
import android.util.Base64;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.AppInfoHolder;
import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.HttpHeader;
import com.milavex.sdk.core.Preconditions;
import com.milavex.sdk.core.RequestQueueManager;
import com.milavex.sdk.core.Response2;
import com.milavex.sdk.core.RetryPolicy;
import com.milavex.sdk.share.network.NetworkRequest;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class BaseSdkRequest extends NetworkRequest {
    /**
     * The exact constructor URL, which getHeaders looks up as a whole string in the extra agent
     * token set.
     */
    private final String mOriginalUrl;


    @Override
    public String getBodyContentType() {
        return super.getBodyContentType();
    }

    public BaseSdkRequest(String url, int method,  Response2.ErrorListener listener) {
        super(method, url,listener);
        mOriginalUrl = url;
        // Fixed retry settings; subclasses may replace them, as TrackRequest does with the same
        // values.
        setRetryPolicy(new RetryPolicy(5000, 2, 0f));
        setShouldCache(false);
    }

    public static String getAesKey() {
        // Decodes the embedded Base64 literal and builds a String from the bytes with the platform
        // default charset.
        return new String(Base64.decode("NGI5N2QwYzZhNzBkNzNhZg==",Base64.NO_WRAP));
    }

    @Override
    public byte[] getBody() {
        Map<String, String> params = getParams();
        String jsonStr = null;
        // Checks that a URL is set before any body work.
        Preconditions.Checks.notNull(getUrl());
        if (params != null && !params.isEmpty()) {
            JSONObject jsonObjectRequest = new JSONObject();
            // Each value is put as a string, so params {a=1} give the body {"a":"1"}; a key that
            // JSONObject rejects is logged and skipped, and the other keys are still added.
            for (String key : params.keySet()) {
                try {
                    jsonObjectRequest.put(key, params.get(key));
                } catch (Throwable e) {
                    AdLog.debug(("Unable to add " + key) + " to JSON body.");
                }
            }

            jsonStr = jsonObjectRequest.toString();

        }
        // Null or empty params give a null body rather than an empty JSON object.
        if (jsonStr == null) {
            return null;
        }
        // getBytes without an argument encodes with the platform default charset.
        return jsonStr.getBytes();
    }

    @Override
    public Map<String, String> getHeaders() {
        // TreeMap keeps header names sorted, so the iteration order is the same on every call.
        TreeMap<String, String> headers = new TreeMap<String, String>();
         headers.put("SDK_VERSION", "4.2.8.6");
         headers.put("PACKAGE", AppInfoHolder.getInstance().getPackageName());
         headers.put("APPID", MilaVexSdk.getInstance().getAppId());

        if (!TextUtils.isEmpty("gdt")) {
             headers.put("ADV","gdt");
         }

        // Accept-Language is only sent to SDK hosts
        final String URL = this.mOriginalUrl;
        try {
            // A null set, a URL that is not in the set, or any exception during the lookup all
            // return the base headers without a language.
            HashSet set = RequestQueueManager.getExtraAgentTokens();
            if (set == null || !set.contains(URL)) {
                return headers;
            }
        } catch (Throwable e) {
            AdLog.error("isSdkHost error: ", e);
            return headers;
        }

        String language = Locale.getDefault().getLanguage();
        // A non-blank app locale language overrides the device default, so device "en" with app
        // locale "fr" sends "fr".
        if (AppInfoHolder.getInstance() != null) {
            Locale locale = AppInfoHolder.getInstance().getLocale();
            if (!locale.getLanguage().trim().isEmpty()) {
                language = locale.getLanguage().trim();
            }
        }
        if (!TextUtils.isEmpty(language)) {
            headers.put(HttpHeader.ACCEPT_LANGUAGE.getKey(), language);
        }
        return headers;

    }

    @Override
    public BidError parseNetworkError(BidError error) {

        // Errors are passed through unchanged.
        return error;
    }

    public String getOriginalUrl() {
        return mOriginalUrl;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }
}
