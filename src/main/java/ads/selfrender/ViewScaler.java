/*
 * Scales the shake overlay uniformly against a base size of 120 by 65 dp, using the controller's
 * initialX and initialY as the requested size. With both values set, the smaller of the two axis
 * ratios wins so the overlay fits; with only one set, that axis alone decides. With neither set,
 * half the view's size is written back into initialX and initialY and used instead. The first
 * three cases convert the requested values from dp, while the fallback stores half the size in
 * pixels and divides it directly.
 */
package ads.selfrender;

import logging.ErrorLogger;

import qualarel.support.DensityUtil;

/**
 * 视图调整涉及调整 shakeView 的缩放比例，以适应视图的宽高。在 run 方法中，调整视图缩放比例，基于视图的尺寸计算最合适的缩放比例，并确保视图大小与容器适配。
 */
public class ViewScaler implements Runnable {
    // 视图调整的渲染视图对象
    public final ShakeController renderView;

    /**
     * 构造函数，初始化时传入需要调整的渲染视图。
     *
     * @param shakeController 需要调整的渲染视图
     */
    public ViewScaler(ShakeController shakeController) {
        this.renderView = shakeController;
    }

    @Override
    public final void run() {
        try {
            ShakeController shakeController = renderView;
            // 如果视图已销毁或 shakeView 为空，则直接返回
            if (shakeController.destroyed || shakeController.shakeView == null || shakeController.view == null) {
                return;
            }
            // shakeView 的基准宽高（120dp x 65dp 转为像素）
            int viewWidth = DensityUtil.dpToPx(shakeController.view.getContext(), 120.0f);
            int viewHeight = DensityUtil.dpToPx(renderView.view.getContext(), 65.0f);
            // 根据视图宽高调整 shakeView 的缩放比例
            if (shakeController.initialX > 0) {
                float scale;
                if (shakeController.initialY > 0) {
                    // For example, at density 2 with initialX 60 and initialY 65: 120 dp is 240 px
                    // and 65 dp is 130 px, so the ratios are 120/240 = 0.5 and 130/130 = 1.0, and
                    // the scale is 0.5.
                    float scaleX = (1.0f * DensityUtil.dpToPx(shakeController.view.getContext(), shakeController.initialX)) / viewWidth;
                    float scaleY = (1.0f * DensityUtil.dpToPx(renderView.view.getContext(), shakeController.initialY)) / viewHeight;
                    scale = Math.min(scaleX, scaleY);
                    // A ratio of zero, for example from a requested size that converts to 0 px,
                    // leaves the overlay's current scale untouched.
                    if (scale > 0.0f) {
                        shakeController.shakeView.setScaleX(scale);
                        shakeController.shakeView.setScaleY(scale);
                    }
                } else {
                    float f = (1.0f * DensityUtil.dpToPx(shakeController.view.getContext(), shakeController.initialX)) / viewWidth;
                    if (f > 0.0f) {
                        shakeController.shakeView.setScaleX(f);
                        shakeController.shakeView.setScaleY(f);
                    }
                }
            } else if (shakeController.initialY > 0) {
                float f2 = (1.0f * DensityUtil.dpToPx(shakeController.view.getContext(), shakeController.initialY)) / viewHeight;
                if (f2 > 0.0f) {
                    shakeController.shakeView.setScaleX(f2);
                    shakeController.shakeView.setScaleY(f2);
                }
            } else {
                // 未指定尺寸时，取视图宽高的一半计算缩放比例
                shakeController.initialX = shakeController.view.getWidth() / 2;
                shakeController.initialY = shakeController.view.getHeight() / 2;
                // Example at density 3 with a 480×260 px host: 120 dp = 360 px and 65 dp = 195 px.
                // That gives 240/360 ≈ 0.67 and 130/195 ≈ 0.67, so the scale is 0.67.
                float scaleX = (1.0f * shakeController.initialX) / viewWidth;
                float scaleY = (1.0f * shakeController.initialY) / viewHeight;
                float minScale = Math.min(scaleY, scaleX);
                if (minScale > 0.0f) {
                    shakeController.shakeView.setScaleX(minScale);
                    shakeController.shakeView.setScaleY(minScale);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.logException("SelfRenderView", th);
        }
    }
}
