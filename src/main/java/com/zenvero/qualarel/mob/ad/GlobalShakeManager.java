/*
 * Shares one sensor subscription among shake listeners, which are held by weak references.
 * addListener prunes cleared references, adds the listener once by identity and then calls
 * registerSensors. registerSensors subscribes only when there is a context, no manager is held yet
 * and at least one listener exists. removeListener drops the listener along with any cleared
 * references, and unsubscribes once the list is empty. Each sensor event is forwarded to every
 * listener that reports itself visible and enabled and whose view is visible.
 */
package com.zenvero.qualarel.mob.ad;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import logging.ErrorLogger;
import qualarel.support.ViewUtils;

public class GlobalShakeManager implements SensorEventListener {
    public static GlobalShakeManager instance;
    public final Context appContext;
    /**
     * Holds WeakReference entries, so a registered listener is not kept alive by this manager.
     */
    public final ArrayList listeners = new ArrayList();
    /**
     * Non-null means the listener is currently registered. Both registerSensors and removeListener
     * use it as the subscription flag.
     */
    public SensorManager sensorManager;

    public GlobalShakeManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public final void registerSensors() {
        SensorManager sensorManager;
        Context context = this.appContext;
        // A non-null sensorManager means a subscription already exists, so repeated calls from
        // addListener never register twice.
        if (context == null || (sensorManager = this.sensorManager) != null || this.listeners.isEmpty()) {
            return;
        }
        // "sensor" is the value of Context.SENSOR_SERVICE.
        SensorManager systemService = (SensorManager) context.getSystemService("sensor");
        this.sensorManager = systemService;
        if (systemService != null) {
            try {
                // Accelerometer and gyroscope
                Sensor accelerometer = systemService.getDefaultSensor(1);
                Sensor gyroscope = this.sensorManager.getDefaultSensor(4);
                if (accelerometer != null) {
                    // Rate 2 is SensorManager.SENSOR_DELAY_UI. Both sensors feed the same
                    // onSensorChanged, so listeners receive events from either one.
                    this.sensorManager.registerListener(this, accelerometer, 2);
                }
                if (gyroscope != null) {
                    this.sensorManager.registerListener(this, gyroscope, 2);
                }
            } catch (IllegalStateException e) {
                // Clearing the field lets a later addListener attempt registration again.
                this.sensorManager = null;
            }
        }
    }

    public final void addListener(ShakeListener shakeListener) {
        try {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                if (((WeakReference) it.next()).get() == null) {
                    it.remove();
                }
            }
            Iterator iterator = this.listeners.iterator();
            while (true) {
                if (iterator.hasNext()) {
                    ShakeListener existing = (ShakeListener) ((WeakReference) iterator.next()).get();
                    // The comparison is by identity. If the listener is already present, the loop
                    // stops without adding a duplicate.
                    if (existing != null && existing == shakeListener) {
                        break;
                    }
                } else {
                    this.listeners.add(new WeakReference(shakeListener));
                    break;
                }
            }
            // This is called on every add. It does nothing if a subscription already exists.
            registerSensors();
        } catch (Throwable th) {
            ErrorLogger.log("GlobalShakeManager", th);
        }
    }

    public final void removeListener(ShakeListener shakeListener) {
        try {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ShakeListener existing = (ShakeListener) ((WeakReference) it.next()).get();
                // Cleared references are removed in the same pass as the matching listener.
                if (existing == null || existing == shakeListener) {
                    it.remove();
                }
            }
            // The sensors stay registered while any listener remains.
            if (this.listeners.isEmpty()) {
                try {
                    SensorManager sensorManager = this.sensorManager;
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(this);
                        this.sensorManager = null;
                    }
                } catch (Throwable th) {
                    // The field is reset even when unregistering fails, so the next addListener
                    // registers again.
                    this.sensorManager = null;
                    ErrorLogger.log("GlobalShakeManager", th);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log("GlobalShakeManager", th);
        }
    }

    @Override // android.hardware.SensorEventListener
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override // android.hardware.SensorEventListener
    public final void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent != null) {
            try {
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    if (((WeakReference) it.next()).get() == null) {
                        it.remove();
                    }
                }
                // The loop walks a copy of the list, so a listener that adds or removes itself
                // inside onShake cannot break the iteration.
                Iterator snapshot = new ArrayList(this.listeners).iterator();
                while (snapshot.hasNext()) {
                    ShakeListener shakeListener = (ShakeListener) ((WeakReference) snapshot.next()).get();
                    if (shakeListener != null) {
                        try {
                            View shakeVisibilityView = shakeListener.getShakeVisibilityView();
                            // All four conditions must hold. A null view blocks the shake even
                            // when the listener is visible and enabled.
                            if (shakeListener.isVisibleToUser() && shakeListener.isShakeEnabled() && shakeVisibilityView != null && ViewUtils.isViewVisible(shakeVisibilityView)) {
                                shakeListener.onShake(sensorEvent);
                            }
                        } catch (Throwable th) {
                            ErrorLogger.log("GlobalShakeManager", th);
                        }
                    }
                }
            } catch (Throwable th) {
                ErrorLogger.log("GlobalShakeManager", th);
            }
        }
    }
}
