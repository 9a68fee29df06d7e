/*
 * Runs one gyroscope-driven spin detection per ad. start first checks that nothing is running, the
 * controller is not cancelled and sensors are enabled. It then reads the duration and target angle
 * from the slot settings and registers a LoadRequest that carries a fresh SpinState and the start
 * time. filterAngle is a static helper that wraps angles into degrees around zero.
 */
package com.valnolix.ads.core.utils;

import android.os.SystemClock;

import com.valnolix.ads.common.utils.GyroscopeManager;
import com.valnolix.ads.core.AdSettings;
import com.valnolix.ads.core.controller.LoaderRef;
import com.valnolix.ads.core.modle.AdItem;

public final class SpinController {

    public final GyroscopeManager taskRunner;
    public volatile boolean isRunning = false;

    /**
     * Integer.MAX_VALUE as a double; with no slot settings this default passes the validity check
     * below unchanged.
     */
    public double targetAngle = 2147483647d;
    public int  durationSec;
    public volatile boolean cancelled = false;

    public SpinController() {
        this.taskRunner = new GyroscopeManager();
    }

    public final void start(final AdItem adData,LoaderRef callback) {
        if (isRunning) {
            return;
        }
        if (cancelled) {
            return;
        }
        if (!AdSettings.sensorEnabled) {
            return;
        }
        // 配置
        if (adData != null && adData.slotSettings != null) {
            durationSec = adData.slotSettings.refreshInterval;
            targetAngle = adData.slotSettings.bidFloorCap;
        }
        // An invalid target resets both values and overrides any refreshInterval just read; for
        // example, a bidFloorCap of 0 gives 5 seconds and 35 degrees.
        if (targetAngle <= 0 || Double.isNaN(targetAngle) || Double.isInfinite(targetAngle)) {
            durationSec = 5;
            targetAngle = 35d;
        }

        final long startTime = SystemClock.elapsedRealtime();
        final SpinState spinState = new SpinState(this.targetAngle);

        // isRunning reflects whether registration succeeded, so a failed register lets a later
        // start try again.
        isRunning = this.taskRunner.register(new LoadRequest(this, spinState, startTime, callback));
    }

    /**
     * Wraps the angle into the range [-180, 180] and rounds it, relying on Java's % keeping the
     * sign of the dividend. Examples: 370 gives 10, -190 gives 170, 540 stays 180, and 179.6
     * rounds to 180.
     */
    public static int filterAngle(double angle) {
        angle = angle % 360d;
        if (angle > 180d) {
            angle -= 360d;
        }
        if (angle < -180d) {
            angle += 360d;
        }
        return (int) Math.round(angle);
    }
}
