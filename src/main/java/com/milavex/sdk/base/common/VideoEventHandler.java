/*
 * Forwards video playback events from a proxied listener to a VideoListener by method name,
 * unpacking an int code and message for errors. Unlike the other handlers here, it answers
 * hashCode and equals itself, so the proxy can be compared and kept in hash-based collections.
 */
package com.milavex.sdk.base.common;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class VideoEventHandler implements InvocationHandler {
        final RuntimeAdBridge.VideoListener callback;

        public VideoEventHandler(RuntimeAdBridge.VideoListener callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String methodName = method.getName();
            // Without this, hashCode would get null for its int return type and throw
            // NullPointerException. identityHashCode gives each proxy a stable value.
            if ("hashCode".equals(methodName) && (args == null || args.length == 0)) {
                return System.identityHashCode(proxy);
            }
            if ("equals".equals(methodName) && args != null && args.length == 1) {
                // Equality is identity, so a proxy equals only itself, matching the identity hash
                // above.
                return proxy == args[0];
            }
            if ("onVideoLoad".equals(methodName)) {
                callback.onVideoLoad();
            } else if ("onVideoError".equals(methodName)) {
                int code = RuntimeAdBridge.getIntArg(args, 0);
                // A missing or null second argument becomes "" rather than null.
                String msg = args != null && args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "";
                callback.onVideoError(code, msg);
            } else if ("onVideoStart".equals(methodName)) {
                callback.onVideoStart();
            } else if ("onVideoPause".equals(methodName)) {
                callback.onVideoPause();
            } else if ("onVideoResume".equals(methodName)) {
                callback.onVideoResume();
            } else if ("onVideoCompleted".equals(methodName)) {
                callback.onVideoCompleted();
            }
            // Event methods and any unmatched method, such as toString, return null.
            return null;
        }
    }
