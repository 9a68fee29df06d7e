/*
 * Tracking request with method code 0 whose response body is decoded as JSON. On success the
 * JSONObject goes to a JsonResponseListener, and both success and failure are logged with the
 * request URL. The same listener object is handed to the base class as its error listener, so it
 * receives both outcomes.
 */
package com.milavex.sdk.share.common.network;

import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.HttpUtils;
import com.milavex.sdk.core.JsonResponseListener;
import com.milavex.sdk.core.NetworkResponse;
import com.milavex.sdk.core.ParseFailure;
import com.milavex.sdk.core.Response2;
import com.milavex.sdk.core.RetryPolicy;

import org.json.JSONObject;

public class TrackRequest extends BaseSdkRequest {

    private final JsonResponseListener listener;

    public TrackRequest(String url, JsonResponseListener listener) {
        super(url, 0, listener);
        this.listener = listener;
        // Repeats the base constructor's retry and cache settings.
        setRetryPolicy(new RetryPolicy(5000, 2, 0f));
        setShouldCache(false);

    }

    @Override
    public void deliverResponse(Object response) {
        JsonResponseListener listener;
        // This cast relies on parseNetworkResponse having produced a JSONObject.
        final JSONObject jsonResponse = (JSONObject) response;
        // The listener is read under the lock inherited from the base request.
        synchronized (mLock) {
            listener = this.listener;
        }
        AdLog.info("send tracking: 3 success  url = "+getUrl());

        if (listener != null) {
            listener.onSuccess(jsonResponse);
        }
    }


    @Override
    public void deliverError(BidError error) {
        AdLog.error("send tracking: 2 fail url = "+getUrl());
        super.deliverError(error);
    }

    @Override
    public Response2 parseNetworkResponse(NetworkResponse response) {
        try {
            String charset = "utf-8";

            // The charset comes from the response headers, with utf-8 used when none is given.
            String jsonString =
                    new String(response.data, HttpUtils.parseCharset(response.headers, charset));

            return Response2.success(new JSONObject(jsonString),
                    HttpUtils.parseCacheHeaders(response));
        } catch (Throwable ex) {
            AdLog.error("Json req parseNetworkResponse error: ",ex);
            return Response2.error(new ParseFailure(ex));
        }
    }
}
