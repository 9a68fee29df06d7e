/*
 * Adapts a SelfRenderAd to the ClickOptimizeCallback interface by reading and writing the ad's
 * visibility, click and touch-coordinate fields and the gesture state of its ShakeController.
 * Every method catches and logs any Throwable, so no failure reaches the caller; in that case
 * isReady answers false and isClicked answers true. Several methods depend on fullyVisible:
 * setClickResult takes a separate blocked path while the ad is not fully visible, and
 * setClickPoint ignores points. The gestureState.completed flag set by markCompleted is the same
 * flag that isReady and ClickTouchListener read.
 */
package ads.selfrender;

import com.zenvero.qualarel.log.LogParams;
import com.zenvero.qualarel.mob.ad.AdResponse;
import com.zenvero.qualarel.mob.ad.self.SelfRenderAd;
import com.zenvero.qualarel.mob.view.ClickOptimizeListenerFactory;

import interaction.ClickConfigFactory;
import interaction.GestureState;

import logging.ErrorLogger;

/**
 * 自渲染广告摇一摇视图触摸事件的回调监听器。
 */
public class RenderViewListener implements ClickOptimizeListenerFactory.ClickOptimizeCallback {

    /**
     * 当前关联的自渲染广告对象。
     */
    public final SelfRenderAd renderAd;

    /**
     * 构造函数，初始化并设置需要监听的自渲染广告对象。
     *
     * @param ad 需要监听的自渲染广告对象
     */
    public RenderViewListener(SelfRenderAd ad) {
        this.renderAd = ad;
    }

    /**
     * 设置广告点击结果。根据参数更新广告的点击状态，并进行必要的检查。
     *
     * @param isClick 是否为点击操作
     */
    @Override
    public final void setClickResult(boolean isClick) {
        try {
            // 如果是点击操作，并且广告没有完全可见，则阻止点击
            if (isClick && !renderAd.fullyVisible) {
                // clickBlocked makes the blocked path run only once; any later blocked click
                // returns here without changing clickScene again.
                if (renderAd.clickBlocked) {
                    return; // 如果已经被阻止点击，直接返回
                }
                renderAd.clickBlocked = true;
                // Marking the gesture as completed here makes isReady report true and makes
                // ClickTouchListener skip completion on later touch ups.
                markCompleted();
                renderAd.clickScene = LogParams.ClickScene.AUTO_CLICK; // 设置点击场景为自动点击
                return;
            }
            // 设置广告被点击并记录点击场景
            renderAd.clicked = true;
            // A false isClick still marks the ad as clicked and records it as AUTO_CLICK. A true
            // isClick on a fully visible ad is recorded as CLOSE_BUTTON.
            renderAd.clickScene = isClick ? LogParams.ClickScene.CLOSE_BUTTON : LogParams.ClickScene.AUTO_CLICK;
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 判断自渲染广告是否已加载完成
     *
     * @return 如果广告状态准备就绪，则返回 true；否则返回 false
     */
    @Override
    public final boolean isReady() {
        try {
            ShakeController shakeController = renderAd.selfRenderView;
            // 如果 shakeController 为空，或者状态未就绪，则返回 false
            return shakeController != null && shakeController.gestureState.completed;
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
            return false;
        }
    }

    /**
     * 暂停广告。重置部分可见标记，并以其原值取反调用点击处理。
     */
    @Override
    public final void pauseAd() {
        try {
            // 取部分可见标记的反值后将其重置为 false，再触发点击处理
            SelfRenderAd selfRenderAd = renderAd;
            // For example, partiallyVisible true leads to onClick(false), and false leads to
            // onClick(true). The flag is cleared either way, so a second pause passes true.
            boolean isPartiallyVisible = !selfRenderAd.partiallyVisible;
            selfRenderAd.partiallyVisible = false;
            selfRenderAd.onClick(isPartiallyVisible);
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 恢复自渲染广告的摇一摇事件。
     */
    @Override
    public final void resumeAd() {
        try {
            renderAd.onShakeEvent(); // 调用摇一摇事件处理方法
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 判断广告是否已被点击。如果广告被销毁或被点击，返回 true。
     *
     * @return 如果广告已释放或已被点击，则返回 true；否则返回 false
     */
    @Override
    public final boolean isClicked() {
        try {
            return renderAd.released || renderAd.clicked;
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
            return true;
        }
    }

    /**
     * 打开广告的落地页。如果广告视图未销毁并且当前用户可见，则处理广告点击行为。
     */
    @Override
    public final void openLandingPage() {
        try {
            // 判断广告是否已销毁或未显示给用户
            if (renderAd.released) {
                return;
            }
            ShakeController shakeController = renderAd.selfRenderView;
            // No configuration is applied unless the controller exists and its isVisibleToUser
            // returns true, so a hidden view never receives one.
            if (shakeController == null || !shakeController.isVisibleToUser()) {
                return;
            }
            // 如果广告数据为空，则返回
            AdResponse adData = shakeController.adData;
            if (adData == null) {
                return;
            }
            // The inner catch logs under the view's tag, which keeps configuration failures
            // separate from the ad's own errors in the log.
            try {
                // 根据广告数据构建点击配置并应用
                shakeController.applyConfig(ClickConfigFactory.create(adData));
            } catch (Throwable e) {
                ErrorLogger.logException("SelfRenderView", e);
            }
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 标记广告已完成交互。
     */
    @Override
    public final void markCompleted() {
        try {
            ShakeController shakeController = renderAd.selfRenderView;
            if (shakeController == null) {
                return;
            }
            GestureState gesture = shakeController.gestureState;
            try {
                gesture.completed = true;
            } catch (Throwable th) {
            }
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 设置点击位置坐标，若广告未完全可见则不处理。
     *
     * @param x 点击的X坐标
     * @param y 点击的Y坐标
     */
    @Override
    public final void setClickPoint(int x, int y) {
        try {
            // 如果广告不是完全可见，则不处理点击
            if (!renderAd.fullyVisible) {
                return;
            }
            // 设置点击位置的坐标
            renderAd.downX = x;
            renderAd.downY = y;
            renderAd.upX = x;
            renderAd.upY = y;
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }

    /**
     * 交由广告的 handleSkipClick 处理。
     */
    @Override
    public final void reportExposure() {
        try {
            // Exposure reporting is handed entirely to handleSkipClick, and no other state changes
            // here.
            renderAd.handleSkipClick();
        } catch (Throwable e) {
            ErrorLogger.logException("SelfRenderAd", e);
        }
    }
}
