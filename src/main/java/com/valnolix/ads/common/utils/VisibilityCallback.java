/*
 * Callback that receives a visibility decision together with a partial-visibility flag.
 */
package com.valnolix.ads.common.utils;

/**
 * @ClassName VisibilityCallback
 * @Description 视图可见性回调接口
 */
public interface VisibilityCallback {
    void onVisibilityChanged(boolean isVisible, boolean isPartiallyVisible);
}
