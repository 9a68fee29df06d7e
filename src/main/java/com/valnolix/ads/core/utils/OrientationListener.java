/*
 * Callback that receives pitch, roll and azimuth readings as floats.
 */
package com.valnolix.ads.core.utils;

/**
 * 倾斜监听回调
 */
public interface OrientationListener {
    void onOrientationChanged(float pitch, float roll, float azimuth);
}
