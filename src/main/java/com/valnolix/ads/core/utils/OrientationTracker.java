/*
 * Starts and stops tilt collection through a TaskTimer and sends a one-time report when collection
 * really begins. start copies the angle threshold from the ad's slot settings and registers a
 * LoadTask. It sends event 14 only if the timer is then listening, and a process-wide flag guards
 * that send. stop unregisters. The isEnabled flag turns repeated start or stop calls into no-ops,
 * so the two must alternate.
 */
package com.valnolix.ads.core.utils;

import com.valnolix.ads.common.utils.AdRequestUtils;
import com.valnolix.ads.common.utils.TaskTimer;
import com.valnolix.ads.core.modle.AdItem;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 倾斜监听
 */
public final class OrientationTracker {

    // 最近一次上报的倾斜角度（保持线程可见）
    public static volatile float lastPitch = Float.NaN;
    public static volatile float lastRoll = Float.NaN;
    public static volatile float lastYaw = Float.NaN;

    // 全局（进程内）保证：倾角上报 最多发送一次
    public static final AtomicBoolean currentReportSent = new AtomicBoolean(false);
    /**
     * Static, so it is shared by every tracker in the process.
     */
    public static final AtomicBoolean secondaryReportSent = new AtomicBoolean(false);

    public final TaskTimer mOrientationToggle;
    public volatile boolean isEnabled = false;
    public volatile boolean isPaused = false;

    /**
     * Stays at Integer.MAX_VALUE, as a double, unless start receives slot settings.
     */
    public double mAngleThreshold = 2147483647d;

    public OrientationTracker() {
        mOrientationToggle = new TaskTimer();
    }

    /**
     * 开始采集倾角
     */
    public final void start(final AdItem adData, final OrientationListener listener) {
        if (isEnabled) {
            return;
        }
        // Set before registering, so isEnabled stays true even when the timer does not start
        // listening; a later start is ignored until stop runs.
        isEnabled = true;

        // 阈值
        if (adData != null && adData.slotSettings != null) {
            mAngleThreshold = adData.slotSettings.maxPrice;
        }

        mOrientationToggle.register(new LoadTask(this, listener, adData));

        // 仅在“真实进入采集”才允许走 current 上报；避免无传感器误发 current=0,0,0
        if (!mOrientationToggle.listening) {
            return;
        }

        // compareAndSet lets only one tracker in the process send event 14, even if several start
        // concurrently; this class never resets the flag.
        if (currentReportSent.compareAndSet(false, true)) {
            // 该事件仅触发一次
            AdRequestUtils.sendIfNetworkConnected(14, adData != null ? adData.requestId : null,
                    AdRequestUtils.buildAdParams(adData));
        }
    }

    public final void stop() {
        if (!isEnabled) {
            return;
        }
        mOrientationToggle.unregister();
        isEnabled = false;
    }
}
