/*
 * Reporter is a process-wide singleton that filters analytics events, attaches shared device and
 * app info, and hands them to a ReportEngine or a ReportEventStore. report and reportEvent first
 * pass canReport (empty check, crash/identify bypass, per-event percentage, master switch) and
 * then isReportAllowed (a one-in-a-hundred sample for ad events). send wraps the data in a
 * ReportEvent. Real-time events go to the engine; the rest go through enqueueEvent. parseConfig
 * replaces the switch and percentage settings. The static eventStates map is folded into every
 * event's common info. The static throwable helpers do nothing until getInstance has built the
 * instance.
 */
package com.fl.saas.base.report;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fl.saas.BackgroundExecutor;
import com.fl.saas.ConfigStore;
import com.fl.saas.PercentEvent;
import com.fl.saas.PropertyProvider;
import com.fl.saas.RandomUtil;
import com.fl.saas.ReportEngine;
import com.fl.saas.ReportEvent;
import com.fl.saas.ReportEventStore;
import com.fl.saas.adx.util.DeviceUtil;
import com.fl.saas.adx.util.LogcatUtil;
import com.fl.saas.adx.util.OaidUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Reporter {
    /**
     * One entry per tag for the "e" array that buildCommonInfo builds: value becomes "ev", and
     * state becomes "es" as "1", "0" or "" when null.
     */
    public static final class EventState {
        String value;
        Boolean state;

        private EventState() {

        }
    }

    private final Context context;

    private final ReportEngine engine;
    /**
     * 设备信息
     */
    private JSONObject commonInfo = null;
    /**
     * 打点总开关，默认开启
     */
    private boolean reportOpen = true;

    /**
     * Drawn once per instance in the constructor; only the seven ad event names in isReportAllowed
     * depend on it.
     */
    private boolean sampled = false;

    /**
     * Static and keyed by the boxed int tag, so every instance shares it, and a later
     * putEventState with the same tag replaces the earlier entry.
     */
    private static HashMap eventStates = new HashMap();

    /**
     * 事件比例配置
     */
    public HashMap percentEvents = new HashMap();

    private static Reporter instance;

    /**
     * Static, yet setMaxLimitPerDay writes it from config, where a missing
     * "report_max_limit_per_day" gives -1.
     */
    public static int maxLimitPerDay = 1000;

    /**
     * Matches thread ids against the main looper's thread; if that throws, callers are sent down
     * their not-main-thread path.
     */
    private static boolean isMainThread() {
        try {
            return Looper.getMainLooper().getThread().getId() ==
                    Thread.currentThread().getId();
        } catch (Throwable e) {
            LogcatUtil.handleThrowable(e);
            return false;
        }
    }

    private static JSONObject passThrough(JSONObject object) {
        return object;
    }

    /**
     * A null event_point is stored as "", while a null status is kept and rendered later as an
     * empty "es".
     */
    public static synchronized void putEventState(int event_tag, String event_point, Boolean status) {
        EventState eventState = new EventState();
        eventState.value = event_point == null ? "" : event_point;
        eventState.state = status;
        eventStates.put(event_tag, eventState);
    }

    /**
     * Message code 5 marks a real-time event for the engine, and it is sent from any thread,
     * unlike enqueueEvent.
     */
    private void sendRealTime(ReportEvent event) {
        Message message = new Message();
        message.what = 5;
        message.obj = event;
        engine.sendMessage(message);
        LogcatUtil.d("ReportEngine report insert realtime: eventName=" + event.eventName + " type=" + event.eventType +
                " property=" + event.property);
    }

    /**
     * The seven listed ad event names pass only on a sampled instance, so about one in a hundred
     * instances report them; all other names pass.
     */
    private boolean isReportAllowed(String eventName) {
        // 广告相关事件仅在抽样命中时上报
        if (TextUtils.equals(eventName, "evt_md_rqt_ad") ||
                TextUtils.equals(eventName, "evt_md_rqt_rtn_fld") ||
                TextUtils.equals(eventName, "evt_s_rqut_ad") ||
                TextUtils.equals(eventName, "evt_s_rqt_rtn_ad") ||
                TextUtils.equals(eventName, "evt_md_ad_fil") ||
                TextUtils.equals(eventName, "evt_md_ad_shw") ||
                TextUtils.equals(eventName, "evt_md_ad_clk")) {
            return sampled;
        }

        return true;
    }

    /**
     * Values at or below 0 always fail and values at or above 1 always pass, with no draw;
     * otherwise, for reportHit 0.3, a draw of 0.25 passes and 0.42 fails.
     */
    private boolean isHit(double reportHit) {
        LogcatUtil.d("Report isHit reportHit=" + "  hit=" + reportHit);
        if (reportHit <= 0) {
            return false;
        }
        if (reportHit >= 1) {
            return true;
        }
        double hit = RandomUtil.nextDouble(0.0, 1.0);
        LogcatUtil.d("Report isHit reportHit=" + hit + "  hit=" + reportHit);
        return hit < reportHit;
    }

    /**
     * 是否可以上报
     */
    private boolean canReport(String eventName, String eventType) {
        // The order matters: "event_crash" and type "identify" return before the master switch and
        // percentage checks, so config can never silence them.
        if (TextUtils.isEmpty(eventName) || TextUtils.isEmpty(eventType)) {
            return false;
        }
        if (TextUtils.equals("event_crash", eventName)
                || TextUtils.equals("identify", eventType)) {
            return true;
        }

        // 判断事件是否比例有效
        boolean eventRateEnable = true;
        if (!TextUtils.isEmpty(eventName)) {
            // 查找hash表中是否有eventName
            PercentEvent percentEvent = (PercentEvent) percentEvents.get(eventName);
            if (percentEvent != null) {
                eventRateEnable = isHit(percentEvent.reportHit);
            }
        }

        if (reportOpen && eventRateEnable) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the application context, but the engine receives the context as passed. With an empty
     * stored config, parseConfig returns early and reportOpen stays true.
     */
    private Reporter(Context context) {
        this.context = context.getApplicationContext();
        this.engine = new ReportEngine(context);
        this.parseConfig(ConfigStore.getInstance().getString("report_config", ""));
        final double p = RandomUtil.nextDouble(0, 1);
        this.sampled = p < 0.01;
    }

    /**
     * On the main thread the event is posted to the engine as message code 1; on any other thread
     * it is written to the store synchronously on the calling thread.
     */
    private void enqueueEvent(ReportEvent event) {
        Message message = new Message();
        if (isMainThread()) {
            message.what = 1;
            message.obj = event;
            engine.sendMessage(message);
        } else {
            ReportEventStore.getInstance(context).insert(event);
        }
    }

    /**
     * Double-checked locking means only the first caller's context is used; contexts passed in
     * later calls are ignored.
     */
    public static Reporter getInstance(Context context) {
        if (instance == null) {
            synchronized (Reporter.class) {
                if (instance == null) {
                    instance = new Reporter(context);
                }
            }
        }

        return instance;
    }

    /**
     * Silently drops the throwable if getInstance has never been called.
     */
    public static void reportRealTimeThrowable(Throwable throwable) {
        if (instance != null) {
            instance.trackRealTimeThrowable(throwable);
        }

    }

    public static void reportThrowable(Throwable throwable) {
        if (instance != null) {
            instance.trackThrowable(throwable);
        }

    }

    public void flush() {
        this.engine.flush();
    }

    /**
     * Wraps the ready-made object in a provider that returns it unchanged, so it shares the gating
     * in report.
     */
    public void reportEvent(String eventName, String eventType, JSONObject property, boolean realTime) {
        this.report(eventName, eventType, () -> {
            return passThrough(property);
        }, realTime);
    }

    /**
     * The provider is called only after both gates pass, so property building is skipped for
     * dropped events. Any throwable, from the provider or from sending, is swallowed.
     */
    public void report(String eventName, String eventType, PropertyProvider provider, boolean realTime) {
        try {
            if (this.canReport(eventName, eventType)) {
                if (!isReportAllowed(eventName)) {
                    return;
                }
                this.send(eventName, eventType, provider != null ? (JSONObject) provider.get() : null, realTime);
            }
        } catch (Throwable e) {
        }

    }

    /**
     * A non-empty config turns reporting off unless "report_is_open" is exactly 1. Settings are
     * assigned only at the end, so a parse failure leaves the previous ones untouched.
     */
    public void parseConfig(String reportConfig) {
        try {
            if (TextUtils.isEmpty(reportConfig)) {
                return;
            }
            JSONObject reportJson = new JSONObject(reportConfig);
            boolean reportOpen = reportJson.optInt("report_is_open", 0) == 1;  // 是否开启打点
            int maxLimitPrDay = reportJson.optInt("report_max_limit_per_day", -1);  // 打点频次限制
            HashMap percentEvents = new HashMap();
            // optJSONArray gives null when the key is absent, so such a config has no percent
            // events but still applies its other settings.
            JSONArray percentEventArr = reportJson.optJSONArray("report_percent_events");
            // 获取配置的比例事件
            if (percentEventArr != null && percentEventArr.length() > 0) {
                for (int i = 0; i < percentEventArr.length(); i++) {
                    // A non-object element gives null here, so optString throws; the whole parse
                    // then ends in the catch and nothing is applied.
                    JSONObject eventObj = percentEventArr.optJSONObject(i);
                    String eventName = eventObj.optString("event_name");
                    // An entry without "report_hit" gets 0, which isHit always rejects, so that
                    // event is never reported.
                    double reportHit = eventObj.optDouble("report_hit", 0d);
                    PercentEvent percentEvent = new PercentEvent(eventName, reportHit);
                    if (!TextUtils.isEmpty(eventName)) {
                        // Entries with an empty name are dropped, and a duplicate name overwrites
                        // the earlier entry.
                        percentEvents.put(eventName, percentEvent);
                    }
                }
            }
            // The map is replaced whole, not merged, so events missing from the new config lose
            // their percentage.
            this.percentEvents = percentEvents;

            this.setReportOpen(reportOpen);
            this.setMaxLimitPerDay(maxLimitPrDay);
        } catch (Throwable e) {
            LogcatUtil.debug(e);
        }
    }

    /**
     * Captures the thread name, id and main-thread flag on the calling thread before any hop, so
     * thread_info describes where the throwable was reported. Main-thread callers offload the JSON
     * work to BackgroundExecutor; other threads run it inline.
     */
    private void trackThrowable(Throwable throwable) {
        if (throwable == null || !canReport("event_throwable", "track")) {
            return;
        }
        final Thread t = Thread.currentThread();
        final String name = t.getName();
        final long threadId = t.getId();
        final boolean isMainThread = isMainThread();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject throwableObj = new JSONObject();
                    StackTraceElement[] traceElements = throwable.getStackTrace();
                    String className = "";
                    String method = "";
                    // An empty stack trace leaves class_name and method_name as "".
                    if (traceElements.length > 0) {
                        StackTraceElement currentElement = traceElements[0];
                        className = currentElement.getClassName();
                        method = currentElement.getMethodName();
                    }
                    String throwableName = throwable.getClass().getName();
                    String stackTrace = Log.getStackTraceString(throwable);
                    // Produces name_id_flag; for example, thread "worker" with id 17 off the main
                    // thread gives "worker_17_false".
                    String info = String.format("%s_%d_%b", name, threadId, isMainThread);

                    throwableObj.put("class_name", className);
                    throwableObj.put("method_name", method);
                    throwableObj.put("throwable_name", throwableName);
                    throwableObj.put("throwable_stack", stackTrace);
                    throwableObj.put("thread_info", info);
                    LogcatUtil.d("ReportEngine report catch throwable:" + throwableObj);
                    // Goes through dispatch rather than report, because canReport already ran
                    // before the task was built.
                    dispatch(Reporter.this, "event_throwable", "track", throwableObj, false);
                } catch (Throwable t) {
                    LogcatUtil.debug(t);
                }
            }
        };
        if (isMainThread) {
            BackgroundExecutor.getInstance().execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Mirrors trackThrowable but uses its own event name and sends the event real-time instead of
     * queueing it.
     */
    private void trackRealTimeThrowable(Throwable throwable) {
        if (throwable == null || !canReport("event_real_time_throwable", "track")) {
            return;
        }
        final Thread t = Thread.currentThread();
        final String name = t.getName();
        final long threadId = t.getId();
        final boolean isMainThread = isMainThread();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject throwableObj = new JSONObject();
                    StackTraceElement[] traceElements = throwable.getStackTrace();
                    String className = "";
                    String method = "";
                    if (traceElements.length > 0) {
                        StackTraceElement currentElement = traceElements[0];
                        className = currentElement.getClassName();
                        method = currentElement.getMethodName();
                    }
                    String throwableName = throwable.getClass().getName();
                    String stackTrace = Log.getStackTraceString(throwable);
                    String info = String.format("%s_%d_%b", name, threadId, isMainThread);

                    throwableObj.put("class_name", className);
                    throwableObj.put("method_name", method);
                    throwableObj.put("throwable_name", throwableName);
                    throwableObj.put("throwable_stack", stackTrace);
                    throwableObj.put("thread_info", info);
                    LogcatUtil.d("ReportEngine report catch throwable:" + throwableObj);
                    dispatch(Reporter.this, "event_real_time_throwable", "track", throwableObj, true);
                } catch (Throwable t) {
                    LogcatUtil.debug(t);
                }
            }
        };
        if (isMainThread) {
            BackgroundExecutor.getInstance().execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Skips both gates and the real-time path, always queueing an event with an empty name and the
     * common info.
     */
    public void reportIdentify() {
        ReportEvent event = new ReportEvent("", "identify", buildCommonInfo(), null);
        enqueueEvent(event);
    }

    public void setReportOpen(boolean reportOpen) {
        this.reportOpen = reportOpen;
    }

    public void setMaxLimitPerDay(int max) {
        this.maxLimitPerDay = max;
    }

    /**
     * Builds the common info at send time, so each event carries the event states as they stand at
     * that moment.
     */
    private void send(String eventName, String eventType, JSONObject obj, boolean realTime) {
        ReportEvent event = new ReportEvent(eventName, eventType, buildCommonInfo(), obj);
        if (realTime) {
            sendRealTime(event);
        } else {
            enqueueEvent(event);
        }
    }

    /**
     * The app and os blocks are built only while the cache is null; library and device are rebuilt
     * on every call and overwrite their keys in the cached object. The lock on the class
     * serializes this with putEventState.
     */
    private JSONObject buildCommonInfo() {
        synchronized (Reporter.class) {
            try {
                if (commonInfo == null) {
                    commonInfo = new JSONObject();
                    {
                        JSONObject app = new JSONObject();
                        app.put("name", DeviceUtil.getAppName()); // 当前程序的名称
                        app.put("version", DeviceUtil.getVersionName()); // 当前程序的版本名称
                        app.put("namespace", DeviceUtil.getMyPackageName()); // 当前程序的包名
                        commonInfo.put("app", app);
                    }
                    {
                        JSONObject os = new JSONObject();
                        os.put("name", "Android");
                        os.put("version", DeviceUtil.getDeviceSystemVersion());
                        commonInfo.put("os", os);
                    }
                }
                {
                    JSONObject library = new JSONObject();
                    library.put("name", "funlink");
                    library.put("version", "29305");

                    JSONArray events = new JSONArray();
                    // HashMap iteration order is unspecified, so the order of entries in "e" can
                    // vary between calls.
                    for (Object key : eventStates.keySet()) {
                        EventState state = (EventState) eventStates.get(key);
                        if (state == null) {
                            continue;
                        }
                        JSONObject property = new JSONObject();
                        property.put("ep", "" + key);
                        property.put("ev", "" + state.value);
                        if (state.state != null) {
                            property.put("es", state.state ? "1" : "0");
                        } else {
                            property.put("es", "");
                        }
                        events.put(property);
                    }
                    library.put("e", events);
                    commonInfo.put("library", library);
                }

                {
                    JSONObject device = new JSONObject();
                    device.put("model", DeviceUtil.getDeviceModel());
                    device.put("manufacturer", Build.MANUFACTURER);
                    device.put("type", "Android");
                    device.put("api_key", DeviceUtil.appId);
                    device.put("oaid", OaidUtils.getOaid());
                    device.put("android_id", DeviceUtil.getAndroidID());
                    device.put("customize_id", DeviceUtil.getCustomizeId());

                    commonInfo.put("device", device);
                }
            } catch (Throwable e) {
                // The cache becomes an empty but non-null object, so later calls skip the app and
                // os blocks and add only library and device.
                commonInfo = new JSONObject();
            }
            return commonInfo;
        }
    }

    /**
     * Sends straight away with no canReport or sampling check; callers must filter events
     * themselves.
     */
    public static void dispatch(Reporter reporter, String eventName, String eventType, JSONObject obj,
                                boolean realTime) {
        reporter.send(eventName, eventType, obj, realTime);
    }
}
