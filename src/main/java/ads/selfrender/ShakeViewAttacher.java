/*
 * Runs against a ShakeController and attaches its shake overlay to the ad view. It acts only when
 * the controller is not destroyed and both the view and shakeView exist. It then compares the
 * view's width with the screen width times AdConfig.minShakeWidthRatio. A ViewGroup that is wide
 * enough has its shake icon prepared and gets the overlay added to fill it. A narrower view is
 * left unchanged, and the listener's onViewTooNarrow is called instead.
 */
package ads.selfrender;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenvero.qualarel.R;

import logging.ErrorLogger;

import config.AdConfig;

import qualarel.support.ShakeUtil;

public class ShakeViewAttacher implements Runnable {

    public final ShakeController renderView;

    public ShakeViewAttacher(ShakeController view) {
        this.renderView = view;
    }

    @Override
    public final void run() {
        try {
            ShakeController shakeController = renderView;
            if (!shakeController.destroyed && shakeController.view != null && shakeController.shakeView != null) {
                // For example, on a 1080 px wide screen with a ratio of 0.5, a view of 540 px or
                // more qualifies. A view not yet laid out has width 0 and fails the check unless
                // the ratio is 0 or less.
                if (shakeController.view.getWidth()
                        >= renderView.view.getContext().getResources().getDisplayMetrics().widthPixels * AdConfig.minShakeWidthRatio) {
                    // 确保 shakeView 被添加到 view 中（仅当 view 是 ViewGroup 时）
                    if (shakeController.view instanceof ViewGroup) {
                        ImageView shakeImageView = shakeController.shakeView.findViewById(R.id.qualarel_iv_shake);
                        if (shakeImageView != null) {
                            ShakeUtil.prepareShakeIcon(shakeImageView);
                        }
                        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        );
                        ViewGroup parent = (ViewGroup) shakeController.view;
                        parent.addView(shakeController.shakeView, params);
                    }
                } else if (renderView.shakeListener != null) {
                    renderView.shakeListener.onViewTooNarrow(); // 通知 shakeListener
                }
            }
        } catch (Throwable t) {
            ErrorLogger.logException("SelfRenderView", t); // 异常日志
        }
    }
}
