/*
 * Decides whether an ad view counts as visible and sets up ongoing visibility monitoring.
 * isViewVisible runs a fixed sequence of checks: the view is shown, has some on-screen area, the
 * screen is on, and at least one third of its area is visible. It logs a numeric reason for each
 * outcome. startVisibilityCheck attaches a ViewVisibleListener to the view tree's scroll and
 * layout events and also posts a VisibilityPollingTask on the listener's handler.
 */
package com.valnolix.ads.common.utils;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;

/**
 * @ClassName ViewUtils
 * @Description 视图工具类
 *   提供视图可见性检查和监听功能
 */
public final class ViewUtils {


    /**
     * 检查视图是否可见
     * 
     * @param targetView 目标视图
     * @return 如果视图可见返回 true，否则返回 false
     */
    public static boolean isViewVisible(View targetView) {
        // 504 表示可见，其余为不可见原因
        int badCode;
        // Each exit logs its own code: 506 for a null view, 500 when the view is not shown or an
        // unexpected exception occurs, 502 with no visible rectangle, and 503 with no context or
        // with the screen off.
        if (targetView == null) {
            Log.w("ViewUtils", "View is null");
            badCode = 506;
            Log.w("ViewUtils", " isVisible reason " + badCode);
            return false;
        }

        try {
            // isShown is false when the view or any ancestor is not VISIBLE, or when the view is
            // not attached to a window.
            if (!targetView.isShown()) {
                badCode = 500;
                Log.w("ViewUtils", " isVisible reason " + badCode);
                return false;
            }

            boolean isPartiallyVisible;
            try {
                // This first call only asks whether any part is on screen. The rectangle is
                // discarded and fetched again for the ratio check.
                isPartiallyVisible = targetView.getGlobalVisibleRect(new Rect());
            } catch (Exception e) {
                Log.e("ViewUtils", "Error checking partial visibility", e);
                isPartiallyVisible = false;
            }
            if (!isPartiallyVisible) {
                badCode = 502;
                Log.w("ViewUtils", " isVisible reason " + badCode);
                return false;
            }
            
            // 检查屏幕状态
            Context context = targetView.getContext();
            if (context == null) {
                badCode = 503;
                Log.w("ViewUtils", " isVisible reason " + badCode);
                return false;
            }
            try {
                // If the power service call throws, the error is logged and the screen is treated
                // as on.
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null || !powerManager.isScreenOn()) {
                    badCode = 503;
                    Log.w("ViewUtils", " isVisible reason " + badCode);
                    return false;
                }
            } catch (Exception e) {
                Log.e("ViewUtils", "Error checking screen state", e);
                // Continue with other checks
            }
            
            // 505 is the default for the remaining checks and stays unless the one-third ratio
            // passes, so zero size, a non-VISIBLE flag or an exception all end as 505.
            badCode = 505;
            // 检查视图是否可见且大小大于 0
            if (targetView.getVisibility() == View.VISIBLE
                    && targetView.getWidth() > 0 && targetView.getHeight() > 0) {
                // 检查视图可见区域比例（至少 1/3 可见）
                try {
                    Rect viewRect = new Rect();
                    // 获取视图在窗口中的可见区域
                    if (targetView.getGlobalVisibleRect(viewRect) && !viewRect.isEmpty()) {
                        // 计算视图总面积
                        int visibleArea = targetView.getWidth() * targetView.getHeight();
                        
                        // Compares the visible rectangle's area with the view's full width ×
                        // height. Example: a 300×600 view (180000) with a 300×200 visible
                        // rectangle (60000) gives exactly 1/3 and passes. A 300×199 rectangle
                        // (59700) gives about 0.332 and fails.
                        if (visibleArea > 1) {
                            int visibleWidth = viewRect.width();
                            int visibleHeight = viewRect.height();
                            int visibleRectArea = visibleWidth * visibleHeight;

                            if (visibleRectArea > 1) {
                                // 计算可见区域占视图总面积的比例
                                float visibleRatio = (float) visibleRectArea / visibleArea;
                                // 要求至少 1/3 可见
                                float MIN_VISIBLE_RATIO = 1.0f / 3.0f;

                                // 如果可见区域占视图总面积的 1/3 以上，则认为可见
                                if (visibleRatio >= MIN_VISIBLE_RATIO) {
                                    badCode = 504;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("ViewUtils", "Error checking two-thirds visibility", e);
                }
            }
            Log.w("ViewUtils", " isVisible reason " + badCode);
            return badCode == 504;
        } catch (Exception e) {
            Log.e("ViewUtils", "Error checking view visibility", e);
            badCode = 500;
            Log.w("ViewUtils", " isVisible reason " + badCode);
            return false;
        }
    }

    /**
     * 开始检查视图可见性
     * 
     * @param view 目标视图
     * @param callback 可见性回调
     * @return 视图可见状态监听器
     */
    public static ViewVisibleListener startVisibilityCheck(View view, VisibilityCallback callback) {
        // Returns null when the view is null or setup throws; otherwise it returns the listener.
        Log.w("ViewUtils", "start check visible, polling: " + true);
        if (view != null) {
            try {
                ViewVisibleListener  listener = new ViewVisibleListener(view, callback);
                // The same listener object receives both scroll and global-layout callbacks from
                // the view's current ViewTreeObserver.
                view.getViewTreeObserver().addOnScrollChangedListener(listener);
                view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
                // 启动周期性检查
                if (listener.released) {
                    Log.w("ViewVisibleListener", "Listener already released, cannot enable polling");
                    return listener;
                }
                listener.pollingEnabled = true;
                listener.pollingIntervalMs = Math.max(100L, 100L);
                // Any previously posted polling task is removed before posting, so repeated setup
                // on one listener does not stack pollers. The task is created lazily and first
                // runs after pollingIntervalMs, which is 100 ms. Without a handler, only the
                // view-tree callbacks remain.
                Handler handler = listener.handler;
                if (handler != null) {
                    VisibilityPollingTask pollingTask = listener.pollingTask;
                    if (pollingTask != null) {
                        handler.removeCallbacks(pollingTask);
                    }
                }
                if (listener.pollingTask == null) {
                    listener.pollingTask = new VisibilityPollingTask(listener);
                }
                Handler postHandler = listener.handler;
                if (postHandler != null) {
                    postHandler.postDelayed(listener.pollingTask, listener.pollingIntervalMs);
                }
                return listener;
            } catch (Exception e) {
                Log.e("ViewUtils", "Error setting up visibility observer", e);
            }
        } else {
            Log.w("ViewUtils", "View or listener is null");
        }
        return null;
    }
}
