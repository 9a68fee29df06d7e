/*
 * Creates motion sensor listeners and caps how many of them stay registered at once in the
 * process. A static weak set records registered listeners, and a shared lock guards it. register,
 * unregister and canRegister all read or change that set under the lock, and new registrations are
 * refused once 80 are active. createListener picks a listener subclass by sensor type. Subclasses
 * must also implement SensorEventListener, because register and unregister cast the listener to
 * it.
 */
package com.milavex.sdk.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class MotionSensorHelper {
    /**
     * Weak-keyed set: a listener that is garbage collected without unregister drops out of the
     * count on its own.
     */
    private static final Set activeListeners = Collections.newSetFromMap(new WeakHashMap());
    private static final Object lock = new Object();

    public interface MotionCallback {
        void onMotionEnd(Map map);

        void onMotionStart();
    }

    public static Object getLock() {
        return lock;
    }

    public static Set getActiveListeners() {
        return activeListeners;
    }

    public static SensorManager getSensorManager(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is preferred for the SensorManager lookup, and the given context
        // is used if that is null.
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        return (SensorManager) appContext.getSystemService("sensor");
    }

    public static SensorListener createListener(Context context, int sensorType, MotionCallback callback) {
        // Type 2 gives MagneticListener, 3 gives SlopeMotionDetector, and any other value an
        // AccelerometerListener.
        if (sensorType == 2) {
            return new MagneticListener(context, callback);
        }
        if (sensorType == 3) {
            return new SlopeMotionDetector(context, callback);
        }
        return new AccelerometerListener(context, callback);
    }

    public static abstract class SensorListener {
        static float[] thresholds = {1.0f, 0.6f, 0.8f, 1.5f, 3.0f, 5.0f, 7.0f, 9.0f, 15.0f, 18.0f};
        protected int sensorType = 2;
        /**
         * volatile so the unlocked early check in register sees updates made under the lock by
         * other threads.
         */
        protected volatile boolean registered = false;
        int mode = 1;

        public abstract void onAccuracyChanged2(int mode);

        public abstract void onDataReady();

        public abstract void start();

        public abstract void stop();

        public int getSensorType() {
            return this.sensorType;
        }

        public boolean register(SensorManager sensorManager, Sensor sensor, int sensorDelay, String tag) {
            if (sensorManager == null || sensor == null) {
                return false;
            }
            // An already registered listener returns true without touching the count, so repeated
            // calls add no duplicates.
            if (this.registered) {
                return true;
            }
            synchronized (MotionSensorHelper.getLock()) {
                int listenerCount = MotionSensorHelper.getActiveListeners().size();
                // The limit check and the add share one lock, so two threads cannot both pass at
                // 79 and push the set to 81.
                if (listenerCount >= 80) {
                    AdLog.e(tag + " skip register sensor listener, active listeners=" + listenerCount);
                    return false;
                }
                try {
                    // The listener enters the set only when registerListener returns true; a false
                    // result leaves the flag and the set unchanged.
                    boolean success = sensorManager.registerListener((SensorEventListener) this, sensor, sensorDelay);
                    if (success) {
                        this.registered = true;
                        MotionSensorHelper.getActiveListeners().add(this);
                        AdLog.v(tag + " sensor registered, active listeners=" + MotionSensorHelper.getActiveListeners().size());
                    }
                    return success;
                } catch (Throwable th) {
                    // On a thrown error the set entry and the flag are cleared, so the listener is
                    // not counted.
                    MotionSensorHelper.getActiveListeners().remove(this);
                    this.registered = false;
                    AdLog.e(tag + " register sensor listener error", th);
                    return false;
                }
            }
        }

        public void unregister(SensorManager sensorManager, String tag) {
            boolean shouldUnregister;
            if (sensorManager == null) {
                return;
            }
            synchronized (MotionSensorHelper.getLock()) {
                // Either the flag or membership in the set is enough to trigger the platform
                // unregister call.
                shouldUnregister = this.registered || MotionSensorHelper.getActiveListeners().contains(this);
            }
            if (shouldUnregister) {
                // The platform call runs outside the lock, and its errors are ignored. The set
                // entry and the flag are then cleared anyway.
                try {
                    sensorManager.unregisterListener((SensorEventListener) this);
                } catch (Throwable th2) {
                }
                synchronized (MotionSensorHelper.getLock()) {
                    MotionSensorHelper.getActiveListeners().remove(this);
                    this.registered = false;
                    AdLog.v(tag + " sensor unregistered, active listeners=" + MotionSensorHelper.getActiveListeners().size());
                }
            }
        }

        public boolean canRegister() {
            boolean z = true;
            synchronized (MotionSensorHelper.getLock()) {
                int activeListenerCount = MotionSensorHelper.getActiveListeners().size();
                // An already registered listener always passes. Others fail at 80 or more, and
                // register still repeats the check under the lock.
                if (activeListenerCount >= 80 && !registered) {
                    AdLog.e("Cannot register sensor listener: too many active listeners (" + activeListenerCount + ")");
                    z = false;
                }
            }
            return z;
        }
    }
}
