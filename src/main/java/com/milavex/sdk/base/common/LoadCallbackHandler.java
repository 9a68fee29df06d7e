/*
 * Bridges a proxied initialization listener to an InitCallback. onSuccess takes its first argument
 * as a version string. onFail unpacks a code, a sub-code and a message from the first three
 * arguments. Other methods, and any call when the callback is null, do nothing and return null.
 */
package com.milavex.sdk.base.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class LoadCallbackHandler implements InvocationHandler {
        final RuntimeAdBridge.InitCallback callback;

        public LoadCallbackHandler(RuntimeAdBridge.InitCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            if ("onSuccess".equals(methodName)) {
                if (callback != null) {
                    // For example, args {null} or an empty array give "" as the version; a
                    // non-string value is converted with String.valueOf.
                    String adVersion = args != null && args.length > 0 && args[0] != null ? String.valueOf(args[0]) : "";
                    callback.onSuccess(adVersion);
                }
            } else if ("onFail".equals(methodName) && callback != null) {
                int code = RuntimeAdBridge.getIntArg(args, 0);
                int subCode = RuntimeAdBridge.getIntArg(args, 1);
                // The message is the third argument, after the two int codes.
                String msg = args != null && args.length > 2 && args[2] != null ? String.valueOf(args[2]) : "";
                callback.onFail(code, subCode, msg);
            }
            return null;
        }
    }
