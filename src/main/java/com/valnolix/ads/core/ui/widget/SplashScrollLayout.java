/*
 * Builds a splash ad screen that invites an upward swipe or a tap on a bottom guide area. initView
 * adds the image, the video and an interaction layer (a ScrollGuideView under a two-line caption),
 * then the ad label and the countdown at the top below the status bar. The layer starts with zero
 * height and is passed to ScrollLayoutChangeListener, which is registered on this layout;
 * getHotRegionView returns that layer. Each touch that reaches this view is first shown to an
 * optional swipe observer before normal dispatch. The guide animation starts on attach only if the
 * guide already has height, and stops on detach.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.video.VideoPlayerView;

public class SplashScrollLayout extends BaseSplashLayout {

    /** "向上滑动" 字区中心的纵向比例 */
    private static final float TITLE_CENTER_Y_RATIO = 0.43f;
    /** 说明文字中心的纵向比例 */
    private static final float DETAIL_CENTER_Y_RATIO = 0.60f;

    ScrollGuideView guideView;
    /**
     * Set through setSwipeTouchObserver; while it is null, touches are dispatched without being
     * observed.
     */
    private OnTouchListener swipeTouchObserver;
    /** 整块向上滑动区 */
    private View interactionView;

    public SplashScrollLayout(Context context) {
        super(context);
    }

    public SplashScrollLayout(Context context, Builder builder) {
        super(context, builder);
    }

    public static class Builder extends BaseSplashLayout.Builder {

        @Override
        public SplashScrollLayout build(Context context) {
            return new SplashScrollLayout(context, this);
        }
    }

    @Override
    public ShakeView getShakeView() {
        return null;
    }

    @Override
    public View getHotRegionView() {
        return interactionView;
    }

    @Override
    public void initView() {
        setClipChildren(false);
        addImageView();
        addVideoView();
        // The guide layer is added before the label and countdown so that those top controls draw
        // above it.
        addGuideView();
        addAdvertisementView();
        addSkipView();
        updateMutePosition();
    }

    private void addSkipView() {
        countdownView = new CountdownView(getContext());
        countdownView.setDuration(adConfig.duration);
        countdownView.setTextColor(Color.WHITE);
        countdownView.setTextSize(14);
        countdownView.setBgColor(Color.parseColor("#80000000"));
        countdownView.setOnTouchListener(adConfig.touchListener);
        countdownView.setOnClickListener(new ScrollClickListener(this));
        countdownView.setCountdownListener(new ScrollCountdownListener(this));
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.END;
        param.rightMargin = DensityUtils.dpToPx(getContext(), 20);
        // Top-end corner, placed below the status bar at status bar height plus 11dp; the ad label
        // uses the same top margin so the two share one row.
        param.topMargin = DeviceInfo.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 11);
        addView(countdownView, param);
    }

    private void addAdvertisementView() {
        View adTextView = new AdvertisementView.Builder()
                .setHeight(31)
                .setCreativeId(creativeId)
                .build(getContext());
        LayoutParams params = (LayoutParams) adTextView.getLayoutParams();
        params.leftMargin = DensityUtils.dpToPx(getContext(), 20);
        params.topMargin = DeviceInfo.getStatusBarHeight(getContext()) + DensityUtils.dpToPx(getContext(), 11);
        adTextView.setLayoutParams(params);
        addView(adTextView);
    }

    private void addGuideView() {
        FrameLayout interactionLayer = new FrameLayout(getContext());
        // Full width (-1) and zero height at the start; after this point only
        // ScrollLayoutChangeListener receives the layer.
        LayoutParams interactionParams = new LayoutParams(-1, 0);
        interactionParams.gravity = Gravity.BOTTOM;
        interactionLayer.setLayoutParams(interactionParams);
        interactionLayer.setClipChildren(false);
        guideView = new ScrollGuideView(getContext());
        // The guide fills the layer and is added first, so the caption view added next draws over
        // it.
        interactionLayer.addView(guideView, new FrameLayout.LayoutParams(-1, -1));
        View actionView = createActionView();
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(-1, -1);
        interactionLayer.addView(actionView, actionParams);
        addView(interactionLayer);
        this.interactionView = interactionLayer;
        // Registered on this layout rather than on the layer, so it runs whenever the splash
        // itself is laid out again.
        addOnLayoutChangeListener(new ScrollLayoutChangeListener(this, interactionLayer));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The observer's return value is ignored, so it can watch every event but cannot consume
        // one; super always dispatches the event to the children.
        if (swipeTouchObserver != null) {
            swipeTouchObserver.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setSwipeTouchObserver(OnTouchListener swipeTouchObserver) {
        this.swipeTouchObserver = swipeTouchObserver;
    }

    private View createActionView() {
        CaptionConfig titleItem = new CaptionConfig();
        titleItem.title = "向上滑动或点击";
        titleItem.titleTextSize = 25;
        titleItem.titleCenterYRatio = TITLE_CENTER_Y_RATIO;

        titleItem.detail = "跳转至第三方应用或详情页";
        titleItem.detailTextSize = 15;
        titleItem.detailCenterYRatio = DETAIL_CENTER_Y_RATIO;

        // The colour parsed into topmargin is used only as the caption's shadow colour.
        int topmargin = Color.parseColor("#5D6AE4");
        titleItem.shadowRadius = 9;
        titleItem.shadowDx = 3;
        titleItem.shadowDy = 0;
        titleItem.shadowColor = topmargin;

        return new TextLineView(getContext(), titleItem);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the guide has no height yet, for example while the layer is still at zero height, no
        // animation starts here.
        if (guideView != null && guideView.getHeight() > 0) {
            if (withAnimation) {
                guideView.startAnimation();
            }
        }
    }

    private void updateMutePosition() {
        VideoPlayerView videoView = getVideoView();
        if (videoView == null) return;
        // Posted to the countdown view so that VideoLayoutRunnable runs later on the UI thread
        // instead of inside initView; countdownView already exists because addSkipView runs
        // earlier.
        countdownView.post(new VideoLayoutRunnable(this, videoView));
    }

    @Override
    public void stopInteractionAnimation() {
        if (guideView != null) {
            guideView.stopAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every detach stops the guide animation.
        stopInteractionAnimation();
    }
}
