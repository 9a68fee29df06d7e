/*
 * Callback contract for GlobalShakeManager, which calls onShake only while the three query methods
 * all allow it.
 */
package com.zenvero.qualarel.mob.ad;

import android.hardware.SensorEvent;
import android.view.View;

public interface ShakeListener {
    View getShakeVisibilityView();

    boolean isShakeEnabled();

    boolean isVisibleToUser();

    void onShake(SensorEvent sensorEvent);
}
