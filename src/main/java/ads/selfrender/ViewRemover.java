/*
 * Detaches the shake overlay from the ad view and then unregisters the controller's sensors.
 * Nothing happens if the controller is destroyed, if the overlay is missing or already has no
 * parent, or if the view is not a ViewGroup.
 */
package ads.selfrender;

import android.view.ViewGroup;

import logging.ErrorLogger;

/**
 * 视图移除涉及移除 shakeView，并释放相关的资源。在 run 方法中，将 shakeView 从视图层次结构中移除，并清理与之相关的资源。
 */
public class ViewRemover implements Runnable {
    // 视图移除的渲染视图对象
    public final ShakeController renderView;

    /**
     * 构造函数，初始化时传入需要移除视图的渲染视图。
     *
     * @param shakeController 需要移除视图的渲染视图
     */
    public ViewRemover(ShakeController shakeController) {
        this.renderView = shakeController;
    }

    @Override
    public final void run() {
        try {
            ShakeController shakeController = this.renderView;
            if (shakeController.destroyed || shakeController.view == null || shakeController.shakeView == null || shakeController.shakeView.getParent() == null || !(shakeController.view instanceof ViewGroup)) {
                return;
            }
            ViewGroup parentView = (ViewGroup) shakeController.view;
            parentView.removeView(shakeController.shakeView);
            // With shakeView cleared, a later ViewScaler or ShakeViewAttacher run returns early,
            // since both need a non-null shakeView.
            shakeController.shakeView = null;
            shakeController.unregisterSensors();
        } catch (Throwable th) {
            ErrorLogger.logException("SelfRenderView", th);
        }
    }
}
