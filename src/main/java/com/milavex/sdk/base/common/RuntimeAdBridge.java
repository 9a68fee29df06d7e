/*
 * Bridges host code to ad classes under the com.milavex.sdk.ad.adbase package, loaded at runtime
 * through RuntimeProbeDexManager and reached only through reflection and dynamic proxies. A config
 * JSON is pushed into AdvConfigManager at once by setAdvConfig, or later by ensureAdvConfig, which
 * each config query runs first. initAdSdk reads the app id from that config, fills an init-params
 * builder reflectively and hands the result to AdFactory. createAdImpl wraps the factory's
 * implementation in RuntimeAd, whose loadAd turns host parameters and callbacks into an
 * AdRequestConfig with proxy listeners. Native results are wrapped in NativeAdData2, AdAppInfo2
 * and ImageInfo, and every reflective call goes through invokeReflective.
 */
package com.milavex.sdk.base.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.api.MilaVexSdkConfig;
import com.milavex.sdk.base.utils.runtime.RuntimeProbeDexManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runtime 模式（动态插件加载）下，宿主与底层实现间的桥接。
 * 完全通过反射与动态类加载（RuntimeProbeDexManager）调用，不直接引用 com.milavex.sdk.ad.* 具体类型。
 */
public abstract class RuntimeAdBridge {

    // -------------------- 对外 API --------------------

    /** 始终为 true。 */
    public static boolean isRuntimeSupported() {
        return true;
    }

    /** 对外：是否已有广告渠道配置。内部通过动态加载 AdvConfigManager 判断。 */
    public static boolean isAdvChannelConfigured() {
        try {
            Object config = ensureAdvConfig();
            Object result = invokeInstance(config, "hasAdvChannelConfig");
            // ensureAdvConfig has already applied any pending JSON before this query. A null or
            // non-Boolean result counts as false.
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    /** 对外：广告模块是否在包内。内部通过动态加载 AdvConfigManager 判断。 */
    public static boolean isAdvModuleAvailable() {
        // Uses the same pattern as isAdvChannelConfigured: any reflective failure, such as the
        // class not loading, yields false instead of an exception.
        try {
            Object config = ensureAdvConfig();
            Object result = invokeInstance(config, "isAdvModulePresent");
            return result instanceof Boolean && (Boolean) result;
        } catch (Throwable t) {
            return false;
        }
    }

    // -------------------- 缓存的广告配置 JSON 及其是否已应用 --------------------
    private static volatile String pendingAdvConfig;
    /**
     * True once parseAndUpdate has returned normally for the current pendingAdvConfig. Every
     * setAdvConfig call resets it, so a new JSON is always applied again.
     */
    private static volatile boolean advConfigApplied;

    /** 对外：缓存广告渠道配置 JSON 并立即尝试应用；失败时由 ensureAdvConfig 在后续调用时再试。 */
    public static void setAdvConfig(String json) {
        pendingAdvConfig = json;
        // The flag is cleared before the attempt. If parseAndUpdate throws, it stays false and
        // ensureAdvConfig retries with this JSON.
        advConfigApplied = false;
        try {
            Object manager = invokeStatic(loadAdBaseClass("AdvConfigManager"), "getInstance");
            invokeReflective(manager, manager.getClass(), "parseAndUpdate",
                    new Class[]{String.class}, json);
            // Reached only when parseAndUpdate returns without throwing.
            advConfigApplied = true;
        } catch (Throwable t) {
            // 保存 pending，由 ensureAdvConfig 在后续调用时再试
        }
    }

    // -------------------- createAdImpl 内部：通过 AdFactory.getInstance().getAdImpl(adType) 获取实现 --------------------
    /** 创建广告实现并返回 {@link RuntimeAd} 包装。若无可用实现（如 UndefinedAdImpl）则返回 null。 */
    public static RuntimeAd createAdImpl(String adType) {
        try {
            // invokeStatic passes no parameter types, so getInstance is matched by name with zero
            // arguments.
            Object factory = invokeStatic(loadAdBaseClass("AdFactory"), "getInstance");
            Object impl = invokeReflective(factory, factory.getClass(), "getAdImpl",
                    new Class[]{String.class}, adType);
            // An instance of exactly this class is treated like a null result. Callers get null
            // instead of a wrapper. The check compares the full class name, so only this class
            // itself is filtered out.
            String nameObj = "com.milavex.sdk.ad.adbase.".concat("UndefinedAdImpl");
            if (impl != null && !nameObj.equals(impl.getClass().getName())) {
                return new RuntimeAd(impl);
            }
            return null;
        } catch (Throwable t) {
            AdLog.error("RuntimeAdBridge getAdImpl failed: " + adType, t);
            return null;
        }
    }

    /**
     * Queries getAdUnitConfig(adType, adslotId) on the manager and converts the result with
     * AdUnitConfig.fromNative. It returns null if the manager returns null or if any reflective
     * step fails, including a missing public field.
     */
    public static AdUnitConfig fetchAdUnitConfig(String adType, String adslotId) {
        try {
            Object config = ensureAdvConfig();
            Object obj = invokeReflective(config, config.getClass(), "getAdUnitConfig",
                    new Class[]{String.class, String.class}, adType, adslotId);
            return AdUnitConfig.fromNative(obj);
        } catch (Throwable t) {
            AdLog.error("RuntimeAdBridge getAdUnitConfig failed: " + adType, t);
            return null;
        }
    }

    /** 原生广告专用：获取原生广告位配置（getNativeAdUnitConfig）。 */
    public static AdUnitConfig fetchNativeAdUnitConfig(String adType) {
        try {
            Object config = ensureAdvConfig();
            // Explicit parameter types are passed because this method name is called here with
            // both one and two String arguments. With types given, only that exact signature is
            // accepted.
            Object obj = invokeReflective(config, config.getClass(), "getNativeAdUnitConfig",
                    new Class[]{String.class}, adType);
            return AdUnitConfig.fromNative(obj);
        } catch (Throwable t) {
            AdLog.error("RuntimeAdBridge getNativeAdUnitConfig failed", t);
            return null;
        }
    }

    /** 原生广告专用：按广告类型与广告位获取原生广告位配置（getNativeAdUnitConfig）。 */
    public static AdUnitConfig fetchNativeAdUnitConfig(String adType, String adslotId) {
        try {
            Object config = ensureAdvConfig();
            Object obj = invokeReflective(config, config.getClass(), "getNativeAdUnitConfig",
                    new Class[]{String.class, String.class}, adType, adslotId);
            return AdUnitConfig.fromNative(obj);
        } catch (Throwable t) {
            AdLog.error("RuntimeAdBridge getNativeAdUnitConfig failed: " + adType, t);
            return null;
        }
    }

    /**
     * Returns true once AdFactory.init is invoked without throwing; the outcome of initialization
     * reaches initCallback through the IAdInitListener proxy. It returns false, without calling
     * initCallback itself, when the SDK, its context or its config is missing, the app id is
     * empty, no provider classes load, or any reflective step throws.
     */
    public static boolean initAdSdk(final InitCallback initCallback) {
        try {
            MilaVexSdk sdk = MilaVexSdk.getInstance();
            if (sdk == null || sdk.getContext() == null || sdk.getSdkConfig() == null) return false;
            // getAppId runs ensureAdvConfig itself, so a pending JSON is applied before the app id
            // is read. An empty string means the config or its appId could not be read.
            String aid = getAppId();
            if (TextUtils.isEmpty(aid)) return false;
            // A null or empty provider array aborts before any builder work.
            Class[] adProviders = RuntimeAdProviderLoader.loadProviderClasses();
            if (adProviders == null || adProviders.length == 0) return false;
            setAdvContext(sdk.getContext());
            MilaVexSdkConfig adsdkConf = sdk.getSdkConfig();
            // The nested Builder class is named by its binary name with '$', so the class loader
            // can resolve it.
            Object builder = loadAdBaseClass("AdInitParams$Builder").getConstructor().newInstance();
            invokeReflective(builder, builder.getClass(), "context",
                    new Class[]{Context.class}, sdk.getContext());
            invokeReflective(builder, builder.getClass(), "appId",
                    new Class[]{String.class}, aid);
            invokeReflective(builder, builder.getClass(), "channelId",
                    new Class[]{String.class}, adsdkConf.channelId);
            invokeReflective(builder, builder.getClass(), "userId",
                    new Class[]{String.class}, adsdkConf.userId);
            // boolean.class is required here and for personalizedAdvertisingOn: getMethod does not
            // match Boolean.class against a primitive boolean parameter. The boxed argument is
            // unboxed by Method.invoke.
            invokeReflective(builder, builder.getClass(), "showLog",
                    new Class[]{boolean.class}, adsdkConf.showLog);
            invokeReflective(builder, builder.getClass(), "personalizedAdvertisingOn",
                    new Class[]{boolean.class}, sdk.isPersonalizedAdvertisingOn());
            // IAdInitDataProvider：由 ConfigProxyHandler 代为实现
            Class dataProviderClass = loadAdBaseClass("IAdInitDataProvider");
            // The proxy uses the interface's own class loader, so its type is the same Class that
            // the builder's dataProvider parameter declares. Every call on it goes to
            // ConfigProxyHandler.
            Object dataProviderProxy = java.lang.reflect.Proxy.newProxyInstance(
                    dataProviderClass.getClassLoader(),
                    new Class[]{dataProviderClass},
                    new ConfigProxyHandler());
            // loadAdBaseClass must return the same Class object as dataProviderClass. Otherwise
            // getMethod finds no match for this signature.
            invokeReflective(builder, builder.getClass(), "dataProvider",
                    new Class[]{loadAdBaseClass("IAdInitDataProvider")}, dataProviderProxy);
            // IAdInitListener：由 LoadCallbackHandler 代为实现
            Class initListenerClass = loadAdBaseClass("IAdInitListener");
            // Every IAdInitListener call is routed to a LoadCallbackHandler built around
            // initCallback.
            Object initListenerProxy = java.lang.reflect.Proxy.newProxyInstance(
                    initListenerClass.getClassLoader(),
                    new Class[]{initListenerClass},
                    new LoadCallbackHandler(initCallback));
            invokeReflective(builder, builder.getClass(), "initListener",
                    new Class[]{loadAdBaseClass("IAdInitListener")}, initListenerProxy);
            // With null types and an empty args array, build is chosen by name and zero
            // parameters.
            Object params = invokeReflective(builder, builder.getClass(), "build", null, new Object[0]);
            Object factory = invokeStatic(loadAdBaseClass("AdFactory"), "getInstance");
            // The varargs array becomes {params, adProviders}: the Class[] is passed as one
            // argument, not spread. It matches the Class[].class parameter exactly.
            invokeReflective(factory, factory.getClass(), "init",
                    new Class[]{loadAdBaseClass("AdInitParams"), Class[].class}, params, adProviders);
            return true;
        } catch (Throwable t) {
            AdLog.error("RuntimeAdBridge init failed", t);
            return false;
        }
    }

    /** 广告位配置解析结果，由 fetchAdUnitConfig / fetchNativeAdUnitConfig 返回。 */
    public static final class AdUnitConfig {
        /**
         * Copied from the public fields at, id and misc of the native config object. A missing
         * field makes fromNative throw, and a null or non-String value becomes "".
         */
        public final String mAdtype;
        public final String mAdslotId;
        /**
         * Taken from the er field with Number.intValue. A null or non-numeric value gives 0.
         */
        public final int mErrorCode;
        public final String mMiscInfo;

        private AdUnitConfig(String adtype, String adslotId, String aids, int errorCode, String miscInfo) {
            mAdtype = adtype;
            mAdslotId = adslotId;
            mErrorCode = errorCode;
            mMiscInfo = miscInfo;
        }

        /**
         * Null input returns null, so a manager's null result passes straight through. getField
         * finds only public fields, inherited ones included. For example, at="banner", id="s1",
         * er=Integer 3 and misc=null give "banner", "s1", 3 and "".
         */
        public static AdUnitConfig fromNative(Object nativeData) throws IllegalAccessException, NoSuchFieldException {
            if (nativeData == null) return null;
            String adtype = getStringField(nativeData, "at");
            String adslotId = getStringField(nativeData, "id");
            String aids = getStringField(nativeData, "aids");
            Field erField = nativeData.getClass().getField("er");
            erField.setAccessible(true);
            Object erObj = erField.get(nativeData);
            // For example, a Long 7 becomes 7, while a String "7" is not a Number and becomes 0.
            int errorCode = erObj instanceof Number ? ((Number) erObj).intValue() : 0;
            String miscInfo = getStringField(nativeData, "misc");
            return new AdUnitConfig(adtype, adslotId, aids, errorCode, miscInfo);
        }

        private static String getStringField(Object o, String name) throws IllegalAccessException, NoSuchFieldException {
            Field field = o.getClass().getField(name);
            field.setAccessible(true);
            Object value = field.get(o);
            // Callers never see null from these fields: null and non-String values map to "".
            return value instanceof String ? (String) value : "";
        }
    }

    /** 广告请求参数，宿主组装后传入 {@link RuntimeAd#loadAd(Context, AdRequestParams, LoadCallback, AdEventListener)}。 */
    public static final class AdRequestParams {
        /**
         * buildAdRequest copies these fields into AdRequestConfig one by one. adType also picks
         * the reward listener when it equals "reward".
         */
        public String adType;
        public String adId;
        public int width;
        /**
         * Boxed so that null can be passed. Field.set throws IllegalArgumentException for null if
         * the matching AdRequestConfig field is primitive.
         */
        public Boolean videoMute;
        public int orientation;
        public long timeOutMs;
        public Map extOption;
    }

    /** 广告加载回调。Runtime 模式下无反射，使用此接口接收 loadAd 结果。 */
    public interface LoadCallback {
        void onSuccess();
        /**
         * loadAd reports its own reflective failures here with code -1 and the Throwable's
         * message, which may be null.
         */
        void onFailure(int code, String msg);
    }

    /** 广告事件回调。 */
    public interface AdEventListener {
        void onAdShow();
        void onAdClick();
        void onAdClose2();
        /** 可选；默认实现：委托 {@link #onAdShow()}。 */
        default void onRewardEarned(Map extra) {
            this.onAdShow();
        }
        /** 可选；默认空实现。 */
        default void onAdError(int code, String msg) {
        }
    }

    /** 初始化回调。 */
    public interface InitCallback {
        void onSuccess(String data);
        void onFail(int code, int type, String msg);
    }

    // -------------------- RuntimeAd：对 Runtime 下广告实现的统一入口，构造内部 AdRequestConfig 并桥接回调 --------------------
    /**
     * Runtime 模式下广告实现包装。内部通过反射调用实现的 loadAd/showAd/isReady/getNativeAdDataList/destroy/getPrice/getPriceDouble/sendWinNotice/sendLossNotice，
     * 并在 {@link #loadAd} 中构造内部 AdRequestConfig 并桥接回调。
     */
    public static final class RuntimeAd {
        /**
         * Holds the non-null implementation from AdFactory.getAdImpl. createAdImpl is the only
         * creator and never wraps null or the UndefinedAdImpl instance.
         */
        private final Object mTarget;

        private RuntimeAd(Object target) {
            mTarget = target;
        }

        /** 竞胜通知。 */
        public void notifyWin(int price) {
            try {
                // int.class must match a primitive int parameter exactly; the boxed price is
                // unboxed by Method.invoke. A failure is only logged, so the caller gets no
                // signal.
                invokeMethod(mTarget, "sendWinNotice", new Class[]{int.class}, new Object[]{price});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge sendWinNotice failed", t);
            }
        }

        /** 竞败通知（含原因）。 */
        public void notifyLoss(int price, String reason) {
            try {
                invokeMethod(mTarget, "sendLossNotice", new Class[]{int.class, String.class}, new Object[]{price, reason});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge sendLossNotice failed", t);
            }
        }

        /** 加载广告。内部构造 AdRequestConfig，以动态代理的 AdLoadListener 与 AdEventListener（激励为 RewardAdEventListener）桥接 {@link LoadCallback} 与 {@link AdEventListener}；失败时回调 onFailure(-1, msg)。 */
        public void loadAd(Context context, AdRequestParams params, LoadCallback loadCallback, AdEventListener adEventListener) {
            try {
                // The reward flag depends only on an exact "reward" adType. For example,
                // "rewardVideo" gets the plain AdEventListener proxy.
                Object config = buildAdRequest(params, loadCallback, adEventListener, "reward".equals(params.adType));
                // AdRequestConfig is resolved again for the signature. The config instance was
                // built from the same loader lookup, so getMethod and invoke accept it.
                invokeMethod(mTarget, "loadAd", new Class[]{Context.class, loadAdClass("AdRequestConfig")},
                        new Object[]{context, config});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge loadAd failed: " + params.adType, t);
                // Errors from building or invoking are delivered here synchronously, with code -1;
                // loadCallback must be non-null.
                loadCallback.onFailure(-1, t.getMessage());
            }
        }

        /** 展示广告。 */
        public void showAd(Object activity) {
            try {
                // getMethod needs an exact match, so the implementation must declare
                // showAd(Object). A method taking a narrower type would not be found.
                invokeMethod(mTarget, "showAd", new Class[]{Object.class}, new Object[]{activity});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge showAd failed", t);
            }
        }

        /** 是否已准备好展示。 */
        public boolean isAdReady() {
            try {
                // Null types with zero args select the first public isReady that takes no
                // parameters.
                Object r = invokeMethod(mTarget, "isReady", new Object[0]);
                return r instanceof Boolean && (Boolean) r;
            } catch (Throwable t) {
                return false;
            }
        }

        /** 原生广告数据列表；非原生或无数据时返回 null。 */
        public List getNativeAdList() {
            try {
                Object list = invokeMethod(mTarget, "getNativeAdDataList", new Object[0]);
                // A non-List result, an empty list, or a list holding only nulls all give null,
                // never an empty list. For example, [a, null, b] gives two NativeAdData2 wrappers.
                if (!(list instanceof List)) return null;
                List<?> raw = (List<?>) list;
                if (raw.isEmpty()) return null;
                List<NativeAdData2> out = new ArrayList<>(raw.size());
                for (Object o : raw) {
                    if (o != null) out.add(new NativeAdData2(o));
                }
                return out.isEmpty() ? null : out;
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge getNativeAdDataList failed", t);
                return null;
            }
        }

        /** 底层无此方法时返回 0。 */
        public int getPrice() {
            try {
                Object r = invokeMethod(mTarget, "getPrice", new Object[0]);
                // Number.intValue truncates, so a Double 12.9 becomes 12. A non-Number result or
                // any failure gives 0.
                return r instanceof Number ? ((Number) r).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }

        /** 底层无此方法时从 getPrice 转 double。 */
        public double getPriceAsDouble() {
            try {
                Object r = invokeMethod(mTarget, "getPriceDouble", new Object[0]);
                return r instanceof Number ? ((Number) r).doubleValue() : 0;
            } catch (Throwable t) {
                // A missing getPriceDouble or any other failure falls back to getPrice. For
                // example, getPrice returning 15 gives 15.0. A non-Number result from
                // getPriceDouble returns 0 without the fallback.
                return getPrice();
            }
        }

        /** 释放广告实现资源。 */
        public void destroyAd() {
            try {
                invokeMethod(mTarget, "destroy", new Object[0]);
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge destroy failed", t);
            }
        }
    }

    /** 将 AdRequestParams + LoadCallback + AdEventListener 组装为 Runtime 的 AdRequestConfig 并设置动态代理。 */
    public static Object buildAdRequest(AdRequestParams params, LoadCallback loadCallback, AdEventListener adEventListener, boolean isReward) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        // Every field named below must be public on AdRequestConfig, because setField uses
        // getField. A missing field throws NoSuchFieldException out of this method, and loadAd
        // turns that into onFailure(-1).
        Object config = loadAdBaseClass("AdRequestConfig").getConstructor().newInstance();
        setField(config, "adType", params.adType);
        setField(config, "adId", params.adId);
        setField(config, "width", params.width);
        // Field.set unboxes Integer into an int field. height is always 0, whatever the host
        // passes.
        setField(config, "height", 0);
        setField(config, "videoMute", params.videoMute);
        setField(config, "orientation", params.orientation);
        setField(config, "timeOutMs", params.timeOutMs);
        setField(config, "extOption", params.extOption);
        Class loadListenerClass = loadAdBaseClass("AdLoadListener");
        // Every AdLoadListener call on this proxy goes to a FailureCallbackHandler built around
        // loadCallback.
        Object loadProxy = Proxy.newProxyInstance(loadListenerClass.getClassLoader(),
                new Class[]{loadListenerClass}, new FailureCallbackHandler(loadCallback));
        setField(config, "adLoadListener", loadProxy);
        // isReward chooses only the listener interface. AdInteractionHandler wraps adEventListener
        // in both cases.
        String eventListenerType = isReward ? "RewardAdEventListener" : "AdEventListener";
        Class eventListenerClass = loadAdBaseClass(eventListenerType);
        Object eventProxy = Proxy.newProxyInstance(eventListenerClass.getClassLoader(),
                new Class[]{eventListenerClass}, new AdInteractionHandler(adEventListener));
        setField(config, "adEventListener", eventProxy);
        return config;
    }

    // -----------------------私有 Utils----------------------------

    private static void setField(Object o, String name, Object value) throws IllegalAccessException, NoSuchFieldException {
        // Looks up public fields only, inherited ones included. Field.set unboxes wrappers for
        // primitive fields and throws IllegalArgumentException for null or a value it cannot
        // convert.
        Field f = o.getClass().getField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** 将 Context 的 ApplicationContext 写入 AdvAppContext。 */
    public static void setAdvContext(Context context) {
        // A null context is ignored. Otherwise only getApplicationContext() is stored, so the
        // caller's own Context object is not the one kept.
        if (context == null) return;
        try {
            Object appContext = invokeStatic(loadAdBaseClass("AdvAppContext"), "getInstance");
            invokeReflective(appContext, appContext.getClass(), "setContext",
                    new Class[]{Context.class}, context.getApplicationContext());
        } catch (Throwable t) {
            // ignore
        }
    }

    // -----------------------反射 Utils----------------------------

    public static Class loadAdClass(String s) throws ClassNotFoundException {
        // Public entry to the same package-prefixed lookup that loadAdBaseClass performs.
        return loadAdBaseClass(s);
    }

    private static Class loadAdBaseClass(String s) throws ClassNotFoundException {
        // Every short name gets the adbase package prefix, so nested types are written with '$',
        // such as "AdInitParams$Builder".
        return RuntimeProbeDexManager.loadClass("com.milavex.sdk.ad.adbase." + s);
    }

    // -------------------- 内部包装类，对 Runtime 实现的原生数据与广告数据统一封装 --------------------
    public static final class NativeAdData2 {
        /**
         * Never null: getNativeAdList wraps only non-null elements.
         */
        private final Object mTarget;

        private NativeAdData2(Object target) {
            mTarget = target;
        }

        /**
         * Calls the zero-argument public method called name. A non-numeric result or any failure
         * gives 0, so a real zero cannot be told apart from an error.
         */
        public double getDoubleValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                return r instanceof Number ? ((Number) r).doubleValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }

        public int getIntValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                return r instanceof Number ? ((Number) r).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }

        public String getStringValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                // String.valueOf turns non-String results into their text, so Integer 5 becomes
                // "5". Null and failures give "".
                return r != null ? String.valueOf(r) : "";
            } catch (Throwable t) {
                return "";
            }
        }

        /**
         * Arguments are matched by count only. With several same-named methods of equal arity, the
         * first in getMethods() is used.
         */
        public View invokeViewMethod(String name, Object... args) {
            try {
                Object r = invokeMethod(mTarget, name, args);
                return r instanceof View ? (View) r : null;
            } catch (Throwable t) {
                return null;
            }
        }

        public AdAppInfo2 getAppInfo() {
            try {
                Object info = invokeMethod(mTarget, "getAdAppInfo", new Object[0]);
                // A null result from getAdAppInfo gives null rather than a wrapper around null.
                return info != null ? new AdAppInfo2(info) : null;
            } catch (Throwable t) {
                return null;
            }
        }

        public void invokeAction(String name) {
            try {
                RuntimeAdBridge.invokeMethod(mTarget, name, new Object[0]);
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge " + name + " failed", t);
            }
        }

        /**
         * Same as invokeVoidMethod, except that failures are dropped without logging.
         */
        public void invokeActionWithArgs(String name, Class[] parameterTypes, Object... args) {
            try {
                RuntimeAdBridge.invokeMethod(mTarget, name, parameterTypes, args);
            } catch (Throwable t) {
                // ignore
            }
        }

        public void invokeVoidMethod(String name, Class[] parameterTypes, Object... args) {
            try {
                RuntimeAdBridge.invokeMethod(mTarget, name, parameterTypes, args);
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge " + name + " failed", t);
            }
        }

        /**
         * If listener is null, createAdListenerProxy returns null and null is passed as the
         * listener argument. The explicit signature still matches.
         */
        public void bindInteractionView(View view, List<View> clickViews, AdInteractionListener listener) {
            try {
                Object impl = RuntimeAdBridge.createAdListenerProxy(loadAdClass("INativeAdInteractionListener"), listener);
                RuntimeAdBridge.invokeMethod(mTarget, "bindViewForInteraction",
                        new Class[]{View.class, List.class, loadAdClass("INativeAdInteractionListener")},
                        new Object[]{view, clickViews, impl});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge bindViewForInteraction failed", t);
            }
        }

        /**
         * A null videoListener likewise passes null as the media listener.
         */
        public void bindVideoView(ViewGroup viewGroup, VideoListener videoListener) {
            try {
                Object impl = RuntimeAdBridge.createVideoListenerProxy(loadAdClass("INativeAdMediaListener"), videoListener);
                RuntimeAdBridge.invokeMethod(mTarget, "bindMediaView",
                        new Class[]{ViewGroup.class, loadAdClass("INativeAdMediaListener")},
                        new Object[]{viewGroup, impl});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge bindMediaView failed", t);
            }
        }

        public void setInteractionListener(AdInteractionListener listener) {
            try {
                Object impl = RuntimeAdBridge.createAdListenerProxy(loadAdClass("INativeAdInteractionListener"), listener);
                RuntimeAdBridge.invokeMethod(mTarget, "setNativeAdEventListener",
                        new Class[]{loadAdClass("INativeAdInteractionListener")}, new Object[]{impl});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge setNativeAdEventListener failed", t);
            }
        }

        public void setMediaListener(VideoListener videoListener) {
            try {
                Object impl = RuntimeAdBridge.createVideoListenerProxy(loadAdClass("INativeAdMediaListener"), videoListener);
                RuntimeAdBridge.invokeMethod(mTarget, "setNativeAdMediaListener",
                        new Class[]{loadAdClass("INativeAdMediaListener")}, new Object[]{impl});
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge setNativeAdMediaListener failed", t);
            }
        }

        /**
         * Both sizes are passed as primitive ints, matching int.class exactly. A non-View result
         * gives null.
         */
        public View getWidgetView(int width, int height) {
            try {
                Object r = invokeMethod(mTarget, "getWidgetView",
                        new Class[]{int.class, int.class}, new Object[]{width, height});
                return r instanceof View ? (View) r : null;
            } catch (Throwable t) {
                return null;
            }
        }

        public List<ImageInfo> getImageInfoList() {
            try {
                Object list = invokeMethod(mTarget, "getImageList", new Object[0]);
                // Unlike getNativeAdList, missing or empty data gives an empty list here, never
                // null. An all-null list also gives an empty list.
                if (!(list instanceof List)) return Collections.emptyList();
                List<?> raw = (List<?>) list;
                if (raw.isEmpty()) return Collections.emptyList();
                List<ImageInfo> out = new ArrayList<>(raw.size());
                for (Object o : raw) {
                    if (o != null) out.add(new ImageInfo(o));
                }
                return out;
            } catch (Throwable t) {
                return Collections.emptyList();
            }
        }
    }

    /** AdAppInfo 在 Runtime 下的包装。 */
    public static final class AdAppInfo2 {
        /**
         * Never null: getAppInfo wraps only a non-null result. The getters below use the same
         * conversion rules as NativeAdData2.
         */
        private final Object mTarget;

        private AdAppInfo2(Object target) {
            mTarget = target;
        }

        public int getIntValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                return r instanceof Number ? ((Number) r).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }

        public String getStringValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                return r != null ? String.valueOf(r) : "";
            } catch (Throwable t) {
                return "";
            }
        }
    }

    /** ImageInfo 在 Runtime 下的包装。 */
    public static final class ImageInfo {
        private final Object mTarget;

        private ImageInfo(Object target) {
            mTarget = target;
        }

        /**
         * Goes through the private reflective getter, so a failure gives 0.
         */
        public int getWidth() {
            return getIntValue("getWidth");
        }

        public int getHeight() {
            return getIntValue("getHeight");
        }

        public String getImageUrl() {
            try {
                Object r = invokeMethod(mTarget, "getImageUrl", new Object[0]);
                return r != null ? String.valueOf(r) : "";
            } catch (Throwable t) {
                return "";
            }
        }

        private int getIntValue(String name) {
            try {
                Object r = invokeMethod(mTarget, name, new Object[0]);
                return r instanceof Number ? ((Number) r).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }
    }

    // -------------------- 反射执行方法 --------------------

    /** 对 [mTarget] 调用 [methodName]，[parameterTypes] 为 null 时按方法名与参数个数匹配签名（一方法名多重载时勿传 null）。 */
    public static Object invokeMethod(Object mTarget, String methodName, Class[] parameterTypes, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // mTarget.getClass() throws NullPointerException for null. Every wrapper here holds a
        // non-null target, so their calls cannot hit that case.
        return invokeReflective(mTarget, mTarget.getClass(), methodName, parameterTypes, args);
    }

    public static Object invokeMethod(Object mTarget, String methodName, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Null args counts as zero arguments when matching, and Method.invoke accepts null for a
        // method with no parameters.
        return invokeReflective(mTarget, mTarget.getClass(), methodName, null, args);
    }

    private static Object invokeStatic(Class clazz, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null target makes Method.invoke call a static method. The lookup still scans public
        // methods by name and argument count.
        return invokeReflective(null, clazz, methodName, null, args);
    }

    private static Object invokeInstance(Object target, String methodName, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeReflective(target, target.getClass(), methodName, null, args);
    }

    /**
     * With null parameterTypes, scans getMethods() (public, inherited included) and takes the
     * first whose name and parameter count match args. Since that order is unspecified, same-arity
     * overloads make the choice arbitrary. Given types, getMethod needs an exact public signature.
     * Exceptions thrown by the target arrive wrapped in InvocationTargetException.
     */
    private static Object invokeReflective(Object target, Class clazz, String methodName, Class[] parameterTypes, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method method;
        if (parameterTypes == null) {
            Method found = null;
            for (Method m : clazz.getMethods()) {
                if (methodName.equals(m.getName())) {
                    int count = (args == null ? 0 : args.length);
                    if (m.getParameterTypes().length == count) {
                        found = m;
                        break;
                    }
                }
            }
            if (found == null) throw new NoSuchMethodException(clazz.getName() + "." + methodName);
            method = found;
        } else {
            method = clazz.getMethod(methodName, parameterTypes);
        }
        // setAccessible lets a public method declared in a non-public class be invoked.
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    /** 写入 Context，并将尚未应用的下发 JSON 配置应用到 AdvConfigManager，返回其实例。 */
    private static Object ensureAdvConfig() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Context context = MilaVexSdk.getInstance() != null ? MilaVexSdk.getInstance().getContext() : null;
        // Runs before the manager is fetched, so every config query first refreshes AdvAppContext
        // with the application context.
        if (context != null) setAdvContext(context);
        Object manager = invokeStatic(loadAdBaseClass("AdvConfigManager"), "getInstance");
        // Retries parseAndUpdate with the last JSON only while the flag is false. On failure it
        // logs, still returns the manager, and the next call tries again.
        if (manager != null && !advConfigApplied) {
            try {
                invokeReflective(manager, manager.getClass(), "parseAndUpdate",
                        new Class[]{String.class}, pendingAdvConfig);
                advConfigApplied = true;
            } catch (Throwable t) {
                AdLog.error("RuntimeAdBridge apply pending adv config failed", t);
            }
        }
        return manager;
    }

    /** 对外：获取广告配置中的 appId；无则返回空串。 */
    public static String getAppId() {
        try {
            Object config = ensureAdvConfig();
            // The getConfig result must expose a public appId field. A null config, a null or
            // non-String appId, or any exception gives "".
            Object cfg = invokeInstance(config, "getConfig");
            Object appId = null;
            if (cfg != null) {
                Field f = cfg.getClass().getField("appId");
                f.setAccessible(true);
                appId = f.get(cfg);
            }
            return appId instanceof String ? (String) appId : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // -------------------- 动态代理 --------------------

    /** AdInteractionListener -> 广告模块内部监听接口的动态代理；listener 为 null 时返回 null。 */
    public static Object createAdListenerProxy(Class listenerInterface, final AdInteractionListener listener) {
        if (listener == null) return null;
        // The proxy implements listenerInterface using that interface's loader. Every call on it
        // goes to an AdExposureHandler wrapping listener.
        return java.lang.reflect.Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class[]{listenerInterface},
                new AdExposureHandler(listener));
    }

    /**
     * The host-side interface that createAdListenerProxy adapts; NativeAdData2 passes it through
     * bindInteractionView and setInteractionListener.
     */
    public interface AdInteractionListener {
        void onAdExposed();

        void onAdClicked();

        void onAdClose(View view);

        void onAdRenderFail(int code, String msg);
    }

    /** 广告视频事件回调。 */
    public interface VideoListener {
        /**
         * The host-side interface that createVideoListenerProxy adapts for bindVideoView and
         * setMediaListener.
         */
        void onVideoLoad();


        void onVideoStart();

        void onVideoPause();


        void onVideoResume();


        void onVideoCompleted();

        void onVideoError(int code, String msg);
    }

    /** VideoListener -> 广告模块内部媒体监听接口的动态代理；listener 为 null 时返回 null。 */
    public static Object createVideoListenerProxy(Class listenerInterface, final VideoListener listener) {
        if (listener == null) return null;
        // Every call on this proxy goes to a VideoEventHandler wrapping listener.
        return java.lang.reflect.Proxy.newProxyInstance(
                listenerInterface.getClassLoader(),
                new Class[]{listenerInterface},
                new VideoEventHandler(listener));
    }

    /** 取 args[index] 的 int 值；数组为 null、长度不足或非数字时返回 0。 */
    public static int getIntArg(Object[] args, int index) {
        // For example, args {"x", 7L} gives 7 for index 1, and 0 for index 0 or 2. index must be
        // non-negative: a negative value passes this check and throws
        // ArrayIndexOutOfBoundsException.
        if (args != null && args.length > index) {
            Object value = args[index];
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
        }
        return 0;
    }

}
