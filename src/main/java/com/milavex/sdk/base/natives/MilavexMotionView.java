/*
 * A RelativeLayout that hosts a motion-guide overlay and a hint label. initWidgetView builds these
 * for type 100, and for any other type it returns false. Its sensor listener turns a finished
 * motion into an action string for the MotionActionListener, routed through ClickEventDispatcher
 * for shakes and sent directly, after a report, otherwise. Attaching or resizing sets
 * layoutPending, and the next global layout squares the overlay to the shorter side, hides it
 * below 30dp and places the hint in the parent at 100dp and above. Static slots track the one
 * overlay and sensor listener playing across all instances: refreshPlayback claims them, and
 * onPause and destroy release them.
 */
package com.milavex.sdk.base.natives;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.core.AppInfoHolder;
import com.milavex.sdk.core.BaseOverlayView;
import com.milavex.sdk.core.ClickEventDispatcher;
import com.milavex.sdk.core.DensityUtils;
import com.milavex.sdk.core.DownloadDialog;
import com.milavex.sdk.core.MotionHelper;
import com.milavex.sdk.core.MotionSensorHelper;
import com.milavex.sdk.core.RotateGuideView;
import com.milavex.sdk.core.ViewActivityResolver;

import java.util.Map;

/**
 * 体感广告视图：承载体感引导动画 View。
 *
 * 对外提供：
 * - setMotionActionListener(...)：用户完成体感后回调
 *
 */
public class MilavexMotionView extends RelativeLayout 
        implements ViewTreeObserver.OnGlobalLayoutListener 
{
    /**
     * Stays null unless initWidgetView was called with type 100, so every use checks it.
     */
    private BaseOverlayView widgetView;

    /**
     * Created in initWidgetView but never added to this view. onGlobalLayout attaches it to the
     * parent instead.
     */
    private TextView hintView;
    private MilavexAdUnit adUnit;

    private MotionSensorHelper.SensorListener motionController;
    private boolean attached;
    /**
     * Set on attach and on size change and consumed by the next onGlobalLayout, so the resize and
     * placement work runs once per change.
     */
    private boolean layoutPending;

	private String hintText;
    private final int hintMargin = DensityUtils.dpToPx(5.0F);
	/**
	 * Null until the first hide. Only a false-to-shown transition calls onShow and onDataReady.
	 */
	private Boolean visibleState = null;
    /**
     * Both thresholds are in pixels and are compared against the shorter side of this view.
     */
    private int minShowSize = DensityUtils.dpToPx(100.0F);
    private int minHideSize = DensityUtils.dpToPx(30.0F);

    // 当前在前台播放的动画 View 与传感器监听（全局唯一）
    private static MotionSensorHelper.SensorListener activeController;
    private static BaseOverlayView activeWidget;

    private MotionActionListener actionListener;

    public MilavexMotionView(Context context, MilavexAdUnit adUnit) {
        super(context);
        this.adUnit = adUnit;
    }

    /**
     * @return 是否成功初始化（true 表示可以显示动画View，false 表示动画初始化失败）
     */
    public boolean initWidgetView(int milavexType, int motionType, int milavexStyle) {
        // 添加动画View
        if (milavexType == 100) {
            // The hint text depends on the style: 2 and 3 have their own text, and any other style
            // uses the default.
            widgetView = new RotateGuideView(getContext(), milavexStyle);

            hintText = "摇一摇或点击前往";
            if(milavexStyle == 2){
            	hintText = "扭一扭或点击前往";
            }else if(milavexStyle == 3){
            	hintText = "倾斜或点击前往";
            }
	 
            motionController = MotionSensorHelper
            .createListener(getContext(), milavexStyle, new MotionSensorHelper.MotionCallback() {
                    @Override
			public void onMotionStart() {
                 	}

                  public void onMotionUpdate(float progress) {
                  }

                    @Override
			public void onMotionEnd(Map<String, Number> motionData) {
                    // A null motionData ends the motion with no action dispatched.
                    if(isDestroyed(MilavexMotionView.this) || motionData == null){ 
                    	return;
                    }
                  if(adUnit == null){
                  	return;
                  }
                  // Shake motions are dispatched as a click, and the action is sent from
                  // onClickUp. Other motions are reported first and dispatched at once. Both paths
                  // derive the action from getMotionPortal.
                  if(MotionHelper.isShakeMotion(motionData)){
                	ClickEventDispatcher.dispatch(MilavexMotionView.this, null, adUnit ,new ClickEventDispatcher.ClickListener() {
                        @Override
                        public void onClickUp() {
                            String finalMotion = DownloadDialog.getMotionPortal(motionData);
                            MilavexMotionView.dispatchAction(MilavexMotionView.this,finalMotion);
                        }
					});
                  }else{
                  	// 发送埋点
                  	MotionHelper.reportMotionEnd(adUnit, motionData, "MilavexMotionView");
	                String motion = DownloadDialog.getMotionPortal(motionData);
	                dispatchAction(MilavexMotionView.this,motion);
                  }
                 }
             });

            MotionHelper.setMotionType(motionController, motionType);
            
            if (adUnit != null && adUnit.getAdConfig() != null) {
                // The ad config also receives the listener.
                adUnit.getAdConfig().setShakeMotion(motionController);
            }
            
        }

        if (widgetView == null) {
            return false;
        }

        // Fills this view for now. onGlobalLayout later sets it to a square.
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        widgetView.setId(AppInfoHolder.generateId());
        this.addView(widgetView, params);

        // 新增提示文字View
        hintView = new TextView(getContext());
        hintView.setText(hintText);
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        hintView.setTextColor(Color.WHITE);
        hintView.setTypeface(Typeface.DEFAULT_BOLD);
        hintView.setId(AppInfoHolder.generateId());
        // Returns true while the hint is still detached. It is only placed on a later layout pass.
        return true;
    }

    /**
     * Reads the listener when called. With no listener set, the action is dropped.
     */
    public static void dispatchAction(MilavexMotionView view, String action) {
        final MotionActionListener l = view.actionListener;
        if (l != null) {
            l.onAction(action);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Makes the first layout after attaching run the sizing and placement.
        layoutPending = true;
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        layoutPending = false;
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Stops playback and releases the static slots if this view holds them.
        onPause();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutPending = true;
    }

	@Override
	public void onGlobalLayout() {
		if (layoutPending) {
			layoutPending = false;
			// Shorter side, e.g. 300x200 px gives 200.
			int newSide = Math.min(getWidth(), getHeight());
			// The hint is removed on every pass and only re-added when the side reaches
			// minShowSize.
			ViewActivityResolver.detachView(hintView);
			// 1. 先隐藏
			if (newSide < minHideSize) {
				if (widgetView != null) {
					widgetView.onHide();
					widgetView.setVisibility(View.INVISIBLE);
				}
				if (motionController != null) {
					motionController.stop();
				}
				visibleState = false;
				return;
			}
			// 2. 先显示+缩放大小
			if (widgetView != null) {
				ViewGroup.LayoutParams lp = widgetView.getLayoutParams();
				if (lp != null) {
					// Width and height are always set together, so comparing width alone is enough
					// to keep the overlay square.
					if (lp.width != newSide) {
						lp.width = newSide;
						lp.height = newSide;
						widgetView.setLayoutParams(lp);
					}
				}
				// 如果之前隐藏中，变为显示，则onShow
				if (visibleState != null && !visibleState) // 之前隐藏，此时要显示
				{
					widgetView.onShow();
					widgetView.setVisibility(View.VISIBLE);
					if (motionController != null) {
						motionController.onDataReady();
					}
					visibleState = true;
				}
				// 3. 显示提示文字
				if (newSide >= minShowSize) {
					// 获取拓展位的顶部位置
                    int[] milavexPoint = new int[2];
                    int[] guidePoint = new int[2];
                    
                    this.getLocationOnScreen(milavexPoint);
                    widgetView.getLocationOnScreen(guidePoint);
                    // viewSpace is the overlay's on-screen offset below this view's top. Adding
                    // getTop and the side gives the overlay's bottom in parent coordinates, e.g.
                    // top 40 + side 200 + offset 10 = 250, and the hint's top margin is then 250
                    // plus 5dp.
                    int viewSpace = guidePoint[1] - milavexPoint[1];
                    int separationDistance = getTop() + newSide + viewSpace;
                    
					// The hint goes into the parent with FrameLayout params, centred horizontally,
					// so it sits below the overlay and outside this view's bounds.
					ViewGroup milavexAdView = (ViewGroup)this.getParent();
					if(milavexAdView != null){

						if(hintView != null){
							// 防止重复添加
							ViewActivityResolver.detachView(hintView);
							
							FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,     // 宽度：根据 TextView 内容自适应
							FrameLayout.LayoutParams.WRAP_CONTENT);    // 高度：根据 TextView 内容自适应

							params.gravity = Gravity.CENTER_HORIZONTAL;
							int hintViewY = (separationDistance + hintMargin);
							params.setMargins(0, hintViewY, 0, 0);

							milavexAdView.addView(hintView, params);
						}
					
					}

				}
			}
		}
	}

    public BaseOverlayView getWidgetView() {
        return widgetView;
    }

    public static boolean isDestroyed(MilavexMotionView ad){ 
        return false;
    }

    public static MilavexAdUnit getAdUnit(MilavexMotionView ad){ 
        return ad.adUnit;
    }

    public void setMotionActionListener(MotionActionListener l) {
        this.actionListener = l;
    }

    /**
     * 设置动画播放完成监听
     * @param callback 动画播放完成后的回调
     */
    public void setOnAnimationCompleteListener(Runnable callback) {
        // Only a RotateGuideView accepts the callback. Before init, widgetView is null and the
        // callback is ignored.
        if (widgetView instanceof RotateGuideView) {
            ((RotateGuideView) widgetView).setEndAction(callback);
        }
    }

public void onPause() {
    if (widgetView != null) {
        widgetView.onHide();
    }
    if (motionController != null) {
        motionController.stop();
    }
    // Each static slot is cleared only when this instance holds it, so another view's playback is
    // left alone.
    if (activeWidget != null && activeWidget == widgetView) {
        activeWidget = null;
    }
    if (activeController != null && activeController == motionController) {
        activeController = null;
    }
}

public void destroy() {
    // Slots are released before the fields are nulled. The identity checks need the fields, and a
    // nulled field would leave the slot held.
    if (activeWidget != null && activeWidget == widgetView) {
        activeWidget = null;
    }
    if (activeController != null && activeController == motionController) {
        activeController = null;
    }
    if (widgetView != null) {
        widgetView.onHide();
        ViewActivityResolver.detachView(widgetView);
        widgetView = null;
    }
    if (hintView != null) {
        ViewActivityResolver.detachView(hintView);
        hintView = null;
    }
    if (motionController != null) {
        motionController.stop();
        motionController = null;
    }
}

/**
 * 是否 attach / visibility / isShown 由此处判断，满足条件才播放。
 */
public void refreshPlayback() {
    // Returns before touching the static slots when detached or when the overlay is not visible.
    if (!attached) {
        return;
    }
    if (widgetView == null || widgetView.getVisibility() != View.VISIBLE) {
        return;
    }

    // Stops any other instance's overlay and sensor so only one plays at a time.
    if (activeWidget != null && activeWidget != widgetView) {
        activeWidget.onHide();
        activeWidget = null;
    }
    if (activeController != null && activeController != motionController) {
        activeController.stop();
        activeController = null;
    }

    // 条件不满足：不播放
    if (motionController == null || !attached || !isShown() || getParent() == null || getVisibility() != View.VISIBLE) {
        return;
    }

    // 条件满足：确保全局唯一 + 启动/恢复
    if (activeController != motionController) {
        activeController = motionController;
        motionController.onDataReady();
    }
    // onShow is likewise called only when the overlay becomes the active one.
    if (widgetView != null && widgetView != activeWidget && widgetView.getVisibility() == View.VISIBLE) {
        activeWidget = widgetView;
        widgetView.onShow();
    }
}

}
