/*
 * Detects a tilt away from a base pitch and reports it to a MotionCallback. Start registers a
 * rotation vector sensor, or an accelerometer if that fails, and each reading becomes a pitch in
 * degrees for checkAngle. The first reading becomes the base angle. A report fires when the
 * deviation reaches the level's threshold and holds there for the required time, and the next
 * report needs a return near the base and a two-second gap.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;

public class SlopeMotionDetector extends MotionSensorHelper.SensorListener implements SensorEventListener {
    // Tilt thresholds in degrees, indexed by level
    private static final float[] thresholds2 = {0.0f, 8.0f, 15.0f, 20.0f, 25.0f, 30.0f, 35.0f, 40.0f, 45.0f, 50.0f};
    /**
     * True at the start and after each report, and cleared once the deviation falls to 6 degrees
     * or less; no report is possible while it is set.
     */
    private boolean armed = true;
    private float baseAngle;
    private boolean initialized;
    private MotionSensorHelper.MotionCallback listener;
    /**
     * Largest deviation since the last report, including while waiting to return near the base.
     */
    private float maxAngle;
    private long lastEndTime;
    private long startTime;

    private final OrientationFilter orientationFilter = new OrientationFilter();
    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final SensorManager sensorManager;

    public SlopeMotionDetector(Context context, MotionSensorHelper.MotionCallback motionCallback) {
        this.listener = motionCallback;
        this.sensorManager = MotionSensorHelper.getSensorManager(context);
    }

    @Override
    public void start() {
        onDataReady();
    }

    @Override
    public void stop() {
        unregister(this.sensorManager, "SlopeMotion");
    }

    @Override
    public void onDataReady() {
        try {
            // Returns early when there is no sensor manager, when registration is not allowed, or
            // when the listener is already marked registered.
            if (this.sensorManager == null || !canRegister() || registered) {
                return;
            }
            // Tries the rotation vector sensor first and falls back to the accelerometer; mode
            // records which one was registered so onSensorChanged decodes the values the right
            // way.
            if (register(this.sensorManager, this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI, "SlopeMotion")) {
                mode = Sensor.TYPE_ROTATION_VECTOR;
                AdLog.debug("SlopeMotion sensor registered TYPE_ROTATION_VECTOR");
            } else if (register(this.sensorManager, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL, "SlopeMotion")) {
                mode = Sensor.TYPE_ACCELEROMETER;
                AdLog.debug("SlopeMotion sensor registered TYPE_ACCELEROMETER");
            } else {
                AdLog.error("SlopeMotion Failed to register sensor listener");
            }
        } catch (Throwable th) {
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        int i;
        try {
            float degrees;
            if (mode == Sensor.TYPE_ROTATION_VECTOR) {
                // Rotation vector values are turned into a rotation matrix, and the second element
                // from getOrientation is the pitch in radians.
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, sensorEvent.values);
                SensorManager.getOrientation(this.rotationMatrix, this.orientation);
                degrees = (float) Math.toDegrees(this.orientation[1]);
                i = Sensor.TYPE_ROTATION_VECTOR;
            } else {
                // Accelerometer values are filtered first, and the pitch is atan2(-y, sqrt(x² +
                // z²)), so a filtered (0, -9.8, 0) gives 90 degrees.
                float[] filter = this.orientationFilter.filter(sensorEvent.values);
                degrees = (float) Math.toDegrees(Math.atan2(-filter[1], Math.sqrt((filter[0] * filter[0]) + (filter[2] * filter[2]))));
                i = Sensor.TYPE_ACCELEROMETER;
            }
            checkAngle(degrees, i);
        } catch (Throwable th) {
        }
    }

    @Override
    public void onAccuracyChanged2(int showType) {
        // Changing the level resets all tilt state, so the next reading becomes the new base and
        // the detector must come back near it before it can report.
        this.sensorType = showType;
        initialized = false;
        armed = true;
        startTime = 0;
        maxAngle = 0.0f;
        AdLog.debug("-----Slope setLevel " + sensorType);
    }


    private void checkAngle(float f, int i) {
        if (!this.initialized) {
            this.baseAngle = f;
            this.initialized = true;
        } else {
            float abs = Math.abs(f - this.baseAngle);
            if (this.maxAngle < abs) {
                this.maxAngle = abs;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The angle has to come back near the base angle before a new tilt is detected
            if (this.armed && abs <= 6.0f) {
                this.armed = false;
            }
            // Along with being back near the base, a report needs 2000 ms since the previous one.
            if (!this.armed && currentTimeMillis - this.lastEndTime >= 2000) {
                float f2;
                // Levels 1 to 9 use their own threshold; 0, negative levels and levels past the
                // table fall back to index 4, which is 25 degrees.
                if (this.sensorType <= 0 || this.sensorType >= thresholds2.length) {
                    f2 = thresholds2[4];
                } else {
                    f2 = thresholds2[this.sensorType];
                }
                if (abs >= f2) {
                    if (this.startTime == 0) {
                        this.startTime = currentTimeMillis;
                    }
                    // Hold time is 0 ms below level 4, 300 ms for levels 4 to 7 and 600 ms from
                    // level 8 up. At level 5 with a base of 10, a reading of 42 deviates by 32,
                    // which passes the 30 threshold, and if later readings stay at 30 or more for
                    // 300 ms the report fires.
                    if (currentTimeMillis - this.startTime >= (this.sensorType >= 4 ? this.sensorType <= 7 ? 300 : 600 : 0)) {
                        this.lastEndTime = currentTimeMillis;
                        this.armed = true;
                        HashMap hashMap = new HashMap();
                        // Both x and z carry the maximum deviation times 100, so 32 degrees is
                        // reported as 3200.
                        hashMap.put("x_max_acc", this.maxAngle * 100.0f);
                        hashMap.put("y_max_acc", 0);
                        hashMap.put("z_max_acc", this.maxAngle * 100.0f);
                        hashMap.put("motion_type", 3);
                        hashMap.put("sensor_type", i);
                        this.maxAngle = 0.0f;
                        if (this.listener != null) {
                            AdLog.debug("----SlopeMotion onMotionEnd ");
                            this.listener.onMotionEnd(hashMap);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Falling below the threshold restarts the hold timer.
                this.startTime = 0;
            }
        }
    }
}
