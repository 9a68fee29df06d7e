/*
 * Answers calls on a proxied device-configuration interface. It looks up the SDK config and its
 * CustomController again on every call. Without a controller, the identifier getters return an
 * empty string, the permission checks default to true, and location returns null. The OAID instead
 * falls back to AppInfoHolder. Any method not named here gets a zero-like value for its return
 * type.
 */
package com.milavex.sdk.base.common;

import android.text.TextUtils;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AppInfoHolder;
import com.milavex.sdk.api.MilaVexSdkConfig;
import com.milavex.sdk.api.CustomController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;

class ConfigProxyHandler implements InvocationHandler {

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();

        // Read on each call rather than cached, so a controller set after the proxy was built is
        // still used.
        MilaVexSdkConfig config = MilaVexSdk.getInstance() != null ? MilaVexSdk.getInstance().getSdkConfig() : null;
        CustomController controller = config != null ? config.customController : null;

        if ("getOaid".equals(methodName)) {
            // With no controller the value is "", which counts as empty, so the AppInfoHolder
            // value is used then too. A controller returning null or "" also falls back.
            String oaid = controller != null ? controller.getOaid() : "";
            if (TextUtils.isEmpty(oaid)) {
                oaid = AppInfoHolder.getInstance().getOaid();
            }
            return oaid;
        }
        if ("getAndroidId".equals(methodName)) {
            return controller != null ? controller.getAndroidId() : "";
        }
        if ("getImei".equals(methodName)) {
            return controller != null ? controller.getImei() : "";
        }
        if ("getMacAddress".equals(methodName)) {
            return controller != null ? controller.getMacAddress() : "";
        }
        if ("canUseAndroidId".equals(methodName)) {
            // Without a controller the permission counts as granted; otherwise the controller
            // decides. The three checks below follow the same rule.
            return controller == null || controller.canUseAndroidId();
        }
        if ("canUsePhoneState".equals(methodName)) {
            return controller == null || controller.canUsePhoneState();
        }
        if ("canUseWifiState".equals(methodName)) {
            return controller == null || controller.canUseWifiState();
        }
        if ("canReadLocation".equals(methodName)) {
            return controller == null || controller.canReadLocation();
        }
        if ("getLocation".equals(methodName)) {
            return controller != null ? controller.getLocation() : null;
        }
        if ("getCustomData".equals(methodName)) {
            // Re-reads the same config as above, so the result matches config.customData.
            MilaVexSdkConfig milaVexSdkConfig = MilaVexSdk.getInstance() != null ? MilaVexSdk.getInstance().getSdkConfig() : null;
            return milaVexSdkConfig != null ? milaVexSdkConfig.customData : null;
        }
        if ("getInstallPackages".equals(methodName)) {
            // A new empty list is built on every call, so callers never share one instance.
            return controller != null ? controller.getInstallPackages() : new ArrayList<String>();
        }

        // 其他方法按返回类型给出默认值
        Class<?> returnType = method.getReturnType();
        // An InvocationHandler must not return null for a primitive return type, because unboxing
        // it throws NullPointerException. Unknown primitive methods therefore get zero or false.
        // For example, hashCode on the proxy yields 0 and equals yields false, even against
        // itself.
        if (returnType.isPrimitive()) {
            if (boolean.class.equals(returnType)) {
                return false;
            }
            // A void method ignores the returned value, so null is allowed here.
            if (void.class.equals(returnType)) {
                return null;
            }
            if (double.class.equals(returnType)) {
                return 0D;
            }
            if (float.class.equals(returnType)) {
                return 0F;
            }
            if (long.class.equals(returnType)) {
                return 0L;
            }
            // Any remaining primitive type gets an Integer 0.
            return 0;
        }
        // Object-returning methods, including toString on the proxy, get null.
        return null;
    }

    public ConfigProxyHandler() {
    }
}
