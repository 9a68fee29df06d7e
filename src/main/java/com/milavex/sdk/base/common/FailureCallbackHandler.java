/*
 * Forwards a proxied load result to a LoadCallback by method name. onSuccess passes straight
 * through, and onFailure is unpacked into an int code and a string message. A null callback makes
 * every call a no-op that returns null.
 */
package com.milavex.sdk.base.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class FailureCallbackHandler implements InvocationHandler {
        final RuntimeAdBridge.LoadCallback callback;

        public FailureCallbackHandler(RuntimeAdBridge.LoadCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            if (callback == null) {
                return null;
            }
            String methodName = method.getName();
            if ("onSuccess".equals(methodName)) {
                callback.onSuccess();
            } else if ("onFailure".equals(methodName)) {
                int code = RuntimeAdBridge.getIntArg(args, 0);
                // A missing or null second argument becomes "" instead of null.
                String msg = args != null && args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "";
                callback.onFailure(code, msg);
            }
            return null;
        }
    }
