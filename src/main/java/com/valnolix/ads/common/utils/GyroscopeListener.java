/*
 * Turns gyroscope readings into a one-shot turn gesture for an ad. The owning GyroscopeManager
 * registers this listener and holds the active LoadRequest. Each event adds the angular rates into
 * that request's SpinState. Once the accumulated Y-axis angle reaches the threshold, the listener
 * stops the controller's sensor, fills the container's tracking event, fires the loader's click
 * and unregisters the loader's lifecycle token. Because turnListener is read again on every event,
 * events that arrive after stop() has cleared it are ignored.
 */
package com.valnolix.ads.common.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;

import com.valnolix.ads.common.lifecycle.LifecycleManager;
import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.track.event.InteractionTrackingEvent;
import com.valnolix.ads.core.controller.ApiExpressAdvertLoader;
import com.valnolix.ads.core.controller.LoaderRef;
import com.valnolix.ads.core.interfaces.ApiExpressContainerHolder;
import com.valnolix.ads.core.utils.LoadRequest;
import com.valnolix.ads.core.utils.SpinController;
import com.valnolix.ads.core.utils.SpinState;
import com.valnolix.ads.core.utils.TurnResult;

/**
 * @ClassName GyroscopeListener
 * @Description 陀螺仪传感器监听器
 *   通过累计角速度检测是否发生旋转动作
 */
public final class GyroscopeListener implements SensorEventListener {

    public final GyroscopeManager gyroscopeManager;

    public GyroscopeListener(GyroscopeManager gyroscopeManager) {
        this.gyroscopeManager = gyroscopeManager;
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        // The request is read once into a local so the rest of the method works with one value
        // even if the manager's field changes. The three-value check guards the array reads below.
        final LoadRequest turnListener = gyroscopeManager.turnListener;
        if (turnListener == null || e == null || e.values.length < 3) {
            return;
        }
        final long timestamp = e.timestamp;
        final float rateX = e.values[0];
        final float rateY = e.values[1];
        final float rateZ = e.values[2];

        // 累计各轴旋转角度
        final SpinState state = turnListener.spinState;
        final long lastTimestamp = state.lastTimestamp;
        final TurnResult result;
        // A zero lastTimestamp marks a fresh state. The first event only records its time as both
        // the last and the start timestamp, because there is no interval to integrate yet.
        if (lastTimestamp == 0L) {
            state.lastTimestamp = timestamp;
            state.startTimestamp = timestamp;
            result = null;
        } else {
            // Sensor timestamps are in nanoseconds, so 500000000 is 500 ms. A zero, negative or
            // longer gap still moves lastTimestamp forward but adds no angle, so a pause or an
            // out-of-order event cannot add a huge jump.
            long elapsed = timestamp - lastTimestamp;
            // 间隔异常（超过 500ms）时只更新时间戳
            if (elapsed > 0L && elapsed <= 500000000L) {
                state.lastTimestamp = timestamp;
                double seconds = elapsed / 1E09;
                // Rates are in radians per second, so converting to degrees and multiplying by the
                // interval gives the degrees turned. Example: 1.0 rad/s over 20 ms adds about 57.3
                // × 0.02 ≈ 1.15 degrees.
                state.angleX = Math.toDegrees(rateX) * seconds + state.angleX;
                state.angleY = Math.toDegrees(rateY) * seconds + state.angleY;
                state.angleZ = Math.toDegrees(rateZ) * seconds + state.angleZ;
                // Only the Y-axis total, in either direction, decides the trigger; X and Z are
                // accumulated for reporting. The reported duration is milliseconds since the first
                // event, clamped at zero.
                if (Math.abs(state.angleY) >= state.angleThreshold) {
                    result = new TurnResult(SpinController.toAngle(state.angleX),
                            SpinController.toAngle(state.angleY), SpinController.toAngle(state.angleZ),
                            Math.max(0L, (timestamp - state.startTimestamp) / 1000000L));
                } else {
                    result = null;
                }
            } else {
                state.lastTimestamp = timestamp;
                result = null;
            }
        }
        if (result == null) {
            return;
        }

        // Turn time is measured on the elapsed-realtime clock from the request's start, not on the
        // sensor clock. With turnSensitive 5, a turn inside the first 3000 ms is dropped without
        // stopping the sensor, so angles keep accumulating and the next event checks again.
        final long turnTimeMs = Math.max(0L, SystemClock.elapsedRealtime() - turnListener.startTimeMs);
        if (turnListener.spinController.turnSensitive == 5 && turnTimeMs < 3000L) {
            return;
        }
        AdLog.info("TurnUtils", "turn triggered: turnX " + result.turnX + " turnY " + result.turnY
                + " turnZ " + result.turnZ + " turnSensitive " + turnListener.spinController.turnSensitive
                + " angleThreshold " + turnListener.spinController.angleThreshold
                + " angleDurationMs " + result.durationMs + " turnTimeMs " + turnTimeMs);
        final SpinController controller = turnListener.spinController;
        // The controller's gyroscope manager is unregistered and its flag cleared before any click
        // work, so the sensor is released even when the loader branch below is skipped.
        if (controller.sensorRegistered) {
            controller.gyroscopeManager.stop();
            controller.sensorRegistered = false;
        }
        // With no loaderRef, or with interaction disabled, the turn only stops the sensor. A
        // loader that is already clicked, closed or destroyed gets no click, but its lifecycle
        // token is still unregistered.
        if (turnListener.loaderRef != null && !turnListener.spinController.interactionDisabled) {
            final LoaderRef loaderRef = turnListener.loaderRef;
            final ApiExpressAdvertLoader loader = loaderRef.loader;
            if (!loader.clicked && !loader.closed && !loader.destroyed) {
                ApiExpressContainerHolder holder = loader.containerHolder;
                if (holder != null) {
                    // The tracking event is reset, then filled with interaction type 4, the three
                    // turn angles and the turn time, all before handleClick runs.
                    InteractionTrackingEvent event = holder.trackingEvent();
                    if (event != null) {
                        event.reset();
                        event.interactionType = 4;
                        event.turnX = result.turnX;
                        event.turnY = result.turnY;
                        event.turnZ = result.turnZ;
                        event.turnTimeMs = turnTimeMs;
                    }
                }
                loader.handleClick();
            }
            LifecycleManager.getInstance().unregister(loaderRef.loader.lifecycleToken);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // 精度变化通知
    }

}
