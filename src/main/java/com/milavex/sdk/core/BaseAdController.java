/*
 * Abstract base for ad controllers, constructed with a request queue and a request callback; the
 * Handler it creates uses the main looper whatever thread calls it.
 */
package com.milavex.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.milavex.sdk.share.network.RequestQueue;

import java.util.HashMap;

public abstract class BaseAdController {

    public BaseAdController(RequestQueue requestQueue, RequestCallback callback) {
        new HashMap();
        new HashMap();
        new Handler(Looper.getMainLooper());
    }
}
