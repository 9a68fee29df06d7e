/*
 * Acts as a dynamic-proxy handler that turns listener calls into AdInteractionListener calls by
 * matching the method name. Arguments are unpacked from the raw array along the way. Every call
 * returns null, and unmatched method names are ignored.
 */
package com.milavex.sdk.base.common;

import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class AdExposureHandler implements InvocationHandler {
        final RuntimeAdBridge.AdInteractionListener callback;

        public AdExposureHandler(RuntimeAdBridge.AdInteractionListener callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            if ("onAdExposed".equals(methodName)) {
                callback.onAdExposed();
            } else if ("onAdClicked".equals(methodName)) {
                callback.onAdClicked();
            } else if ("onAdClose".equals(methodName)) {
                // The listener gets a View only when the first argument is one. A missing or
                // non-View first argument reaches onAdClose as null.
                View contentView = args != null && args.length > 0 && args[0] instanceof View ? (View) args[0] : null;
                callback.onAdClose(contentView);
            } else if ("onAdRenderFail".equals(methodName)) {
                int code = RuntimeAdBridge.getIntArg(args, 0);
                // A missing or null second argument becomes an empty message rather than null; any
                // other value goes through String.valueOf.
                String msg = args != null && args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "";
                callback.onAdRenderFail(code, msg);
            }
            return null;
        }
    }
