/*
 * Dispatches calls on a proxied show-event listener to an AdEventListener by method name. A null
 * callback turns every call into a no-op. The failure code and message are taken from the argument
 * array. The play-start, play-end and reward-verify events are forwarded only when the callback
 * also implements RewardAdListener2. Every call returns null.
 */
package com.milavex.sdk.base.common;

import com.milavex.sdk.core.RewardAdListener2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

class AdInteractionHandler implements InvocationHandler {
        final RuntimeAdBridge.AdEventListener callback;

        public AdInteractionHandler(RuntimeAdBridge.AdEventListener callback) {
            this.callback = callback;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Checked once up front, so no branch below needs its own null test, including the
            // RewardAdListener2 casts.
            if (callback == null) {
                return null;
            }
            String methodName = method.getName();
            if ("onShow".equals(methodName)) {
                callback.onAdClose2();
            } else if ("onClick".equals(methodName)) {
                if (args != null && args.length > 0 && args[0] instanceof Map) {
                    callback.onRewardEarned((Map) args[0]);
                } else {
                    callback.onAdShow();
                }
            } else if ("onDismiss".equals(methodName)) {
                callback.onAdClick();
            } else if ("onShowFailure".equals(methodName)) {
                int code = RuntimeAdBridge.getIntArg(args, 0);
                // For example, args {3, null} give the code from getIntArg and a message of ""
                // rather than "null"; an array shorter than two also gives "".
                String msg = args != null && args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "";
                callback.onAdError(code, msg);
            } else if ("onAdPlayStart".equals(methodName) && callback instanceof RewardAdListener2) {
                ((RewardAdListener2) callback).onRewardShow();
            } else if ("onAdPlayEnd".equals(methodName) && callback instanceof RewardAdListener2) {
                ((RewardAdListener2) callback).onRewardClose();
            } else if ("onRewardVerify".equals(methodName) && callback instanceof RewardAdListener2) {
                ((RewardAdListener2) callback).onRewardVerify();
            }
            return null;
        }
    }
