/*
 * Owns the Android sensor registration for the gyroscope turn gesture. start() resolves the
 * sensor, stores the LoadRequest that its single GyroscopeListener reads on every event, and
 * registers at game rate. stop() clears that request and unregisters. Both resolve services
 * through the SDK's application context, so nothing registers while that context is null.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.core.ValnoLixAdSdk;
import com.valnolix.ads.core.utils.LoadRequest;

/**
 * @ClassName GyroscopeManager
 * @Description 陀螺仪传感器管理器
 *   负责注册/注销陀螺仪监听，转译底层角度变化回调
 */
public final class GyroscopeManager {

    public SensorManager sensorManager;
    public Sensor gyroscopeSensor;
    /** 旋转计算状态 */
    public LoadRequest turnListener;
    public final GyroscopeListener sensorListener;

    public GyroscopeManager() {
        this.sensorListener = new GyroscopeListener(this);
        // This only tries to resolve the sensor. If the app context is not yet available the
        // fields stay null, and start() tries again.
        refreshSensor();
    }

    /**
     * Checks availability without touching any instance fields. It returns false when there is no
     * app context, no sensor service or no default gyroscope.
     */
    public static boolean isSupported() {
        final Context context = ValnoLixAdSdk.getAppContext();
        if (context == null) {
            return false;
        }
        final SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager != null && manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void refreshSensor() {
        final Context context = ValnoLixAdSdk.getAppContext();
        if (context == null) {
            return;
        }
        // The sensor manager is cached once found, but the gyroscope is looked up again on every
        // call.
        if (sensorManager == null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        if (sensorManager != null) {
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        }
    }


    public void stop() {
        // The request is cleared before unregistering, so an event already in flight returns early
        // in the listener. With no sensor manager there is nothing to unregister.
        turnListener = null;
        if (sensorManager == null) {
            return;
        }
        try {
            sensorManager.unregisterListener(sensorListener);
        } catch (Exception e) {
            AdLog.error("unregister gyroscope error: " + e.getMessage());
        }
    }

    public boolean start(LoadRequest request) {
        refreshSensor();
        if (sensorManager == null || gyroscopeSensor == null) {
            return false;
        }
        // The request is set before registering, because sensor events can arrive as soon as
        // registration succeeds. It is cleared again on a false result or an exception.
        turnListener = request;
        try {
            boolean success = sensorManager.registerListener(sensorListener, gyroscopeSensor,
                    SensorManager.SENSOR_DELAY_GAME);
            if (!success) {
                turnListener = null;
            }
            return success;
        } catch (Exception e) {
            turnListener = null;
            AdLog.error("register gyroscope error: " + e.getMessage());
            return false;
        }
    }

}
