/*
 * Builds a splash ad screen for a twist gesture or a tap on an icon. initView adds the image, the
 * video, a bottom guide container (a TurnGuideView under a 70dp caption bar), then the ad label
 * and the countdown at the top. The container starts with zero height and is passed to
 * GuideHeightLayoutListener, which is registered on this layout. getClickRect takes the icon
 * bounds that TurnGuideView computes for the container's current size and turns them into an
 * on-screen hit square. That square is at least 48dp on a side and clipped so it ends above the
 * caption bar. Guide animation starts on attach once the guide has height, and stops on detach.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.DeviceInfo;
import com.valnolix.ads.common.video.VideoPlayerView;

public class SplashTurnLayout extends BaseSplashLayout {

    /** 标题文字中心的纵向比例 */
    private static final float TITLE_CENTER_Y_RATIO = 0.34f;
    /** 说明文字中心的纵向比例 */
    private static final float DETAIL_CENTER_Y_RATIO = 0.72f;
    /**
     * Caption bar height; getClickRect also subtracts it so the hit area stops above the bar.
     */
    private static final int ACTION_HEIGHT_DP = 70;
    private static final int ACTION_HORIZONTAL_MARGIN_DP = 25;
    /**
     * Gap between the caption bar and the container's bottom, used both in the bar's params and in
     * getClickRect.
     */
    private static final int ACTION_BOTTOM_MARGIN_DP = 16;
    /**
     * Padding added on each side of the icon width when sizing the hit square.
     */
    private static final int ICON_HIT_PADDING_DP = 12;
    /**
     * Smallest allowed side of the hit square.
     */
    private static final int MIN_ICON_HIT_SIZE_DP = 48;

    TurnGuideView guideView;
    /**
     * Kept so that getClickRect can read the container's size and screen position; null until
     * initView runs.
     */
    private FrameLayout guideContainer;

    public SplashTurnLayout(Context context) {
        super(context);
    }

    public SplashTurnLayout(Context context, Builder builder) {
        super(context, builder);
    }

    public static class Builder extends BaseSplashLayout.Builder {
        @Override
        public SplashTurnLayout build(Context context) {
            return new SplashTurnLayout(context, this);
        }
    }

    @Override
    public ShakeView getShakeView() {
        return null;
    }

    @Override
    public View getHotRegionView() {
        return null;
    }

    @Override
    public Rect getClickRect() {
        // An empty rect is returned whenever there is nothing to hit: no container yet, a
        // container not yet laid out, or a clipped square that ends up empty.
        Rect emptyRect = new Rect();
        if (guideContainer == null) {
            return emptyRect;
        }
        int width = guideContainer.getWidth();
        int height = guideContainer.getHeight();
        if (width <= 0 || height <= 0) {
            return emptyRect;
        }
        RectF iconBounds = new RectF();
        // Fills iconBounds in the container's local coordinates for the given size.
        TurnGuideView.computeIconBounds(width, height, iconBounds);
        float hitSlop = DensityUtils.dpToPx(getContext(), ICON_HIT_PADDING_DP);
        // The square's side is the larger of 48dp and the icon width plus 12dp on each side; at
        // density 2 with a 60px icon that is max(96, 60+48) = 108px, so the square spans the
        // centre ±54px.
        float hitSize = Math.max(
                DensityUtils.dpToPx(getContext(), MIN_ICON_HIT_SIZE_DP),
                iconBounds.width() + hitSlop * 2
        );
        float left = iconBounds.centerX() - hitSize / 2;
        float top = iconBounds.centerY() - hitSize / 2;
        float right = iconBounds.centerX() + hitSize / 2;
        float bottom = iconBounds.centerY() + hitSize / 2;
        // The top edge of the caption bar, which sits 16dp above the container bottom; for a 600px
        // container at density 2 this is 600-32-140 = 428px.
        int iconBottom = height - DensityUtils.dpToPx(getContext(), ACTION_BOTTOM_MARGIN_DP)
                - DensityUtils.dpToPx(getContext(), ACTION_HEIGHT_DP);
        // Clamped to the container, with bottom capped at the caption top (itself at least 0); if
        // the icon lies below that line, bottom can end up at or above top, and isEmpty catches
        // it.
        Rect clickRect = new Rect(
                Math.max(0, Math.round(left)),
                Math.max(0, Math.round(top)),
                Math.min(width, Math.round(right)),
                Math.min(Math.max(0, iconBottom), Math.round(bottom))
        );
        if (clickRect.isEmpty()) {
            return emptyRect;
        }
        int[] rootLoc = new int[2];
        // Shifts the rect from container-local to screen coordinates.
        guideContainer.getLocationOnScreen(rootLoc);
        clickRect.offset(rootLoc[0], rootLoc[1]);
        return clickRect;
    }

    @Override
    public void initView() {
        setClipChildren(false);
        addImageView();
        addVideoView();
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
        countdownView.setOnClickListener(new SplashTurnClickListener(this));
        countdownView.setCountdownListener(new SplashTurnCountdownListener(this));

        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.END;
        param.rightMargin = DensityUtils.dpToPx(getContext(), 20);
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
        FrameLayout guideContainer = new FrameLayout(getContext());
        // Full width and zero height at the start; after this point only GuideHeightLayoutListener
        // receives the container.
        LayoutParams containerParams = new LayoutParams(-1, 0);
        containerParams.gravity = Gravity.BOTTOM;
        guideContainer.setLayoutParams(containerParams);
        guideContainer.setClipChildren(false);

        guideView = new TurnGuideView(getContext());
        FrameLayout.LayoutParams guideParams = new FrameLayout.LayoutParams(-1, -1);
        // The guide fills the container and is added first, so the caption bar draws over it.
        guideContainer.addView(guideView, guideParams);

        View contentView = createActionView();
        FrameLayout.LayoutParams contentParams = createActionLayoutParams();
        guideContainer.addView(contentView, contentParams);

        addView(guideContainer);
        this.guideContainer = guideContainer;
        GuideHeightLayoutListener layoutListener =
                new GuideHeightLayoutListener(this, guideContainer);
        // Registered on this layout, so it runs on each layout pass of the splash itself.
        addOnLayoutChangeListener(layoutListener);
    }

    private FrameLayout.LayoutParams createActionLayoutParams() {
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getContext(), ACTION_HEIGHT_DP)
        );
        contentParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Inset 25dp on each side and 16dp above the bottom; these values must match what
        // getClickRect assumes.
        contentParams.leftMargin = DensityUtils.dpToPx(getContext(), ACTION_HORIZONTAL_MARGIN_DP);
        contentParams.rightMargin = DensityUtils.dpToPx(getContext(), ACTION_HORIZONTAL_MARGIN_DP);
        contentParams.bottomMargin = DensityUtils.dpToPx(getContext(), ACTION_BOTTOM_MARGIN_DP);
        return contentParams;
    }

    private View createActionView() {
        CaptionConfig titleItem = new CaptionConfig();
        titleItem.title = "扭一扭或点击图标";
        titleItem.titleTextSize = 18;
        titleItem.titleCenterYRatio = TITLE_CENTER_Y_RATIO;

        titleItem.detail = "跳转至第三方应用或详情页";
        titleItem.detailTextSize = 12;
        titleItem.detailCenterYRatio = DETAIL_CENTER_Y_RATIO;

        titleItem.shadowRadius = 9;
        titleItem.shadowDx = 3;
        titleItem.shadowDy = 0;
        // An opaque black shadow, in contrast to the coloured shadow the scroll layout uses.
        titleItem.shadowColor = 0xFF000000;

        return new TextLineView(getContext(), titleItem);
    }

    private void updateMutePosition() {
        VideoPlayerView videoView = getVideoView();
        if (videoView == null) {
            return;
        }
        // Posted so that GuideSizeTask runs later on the UI thread; countdownView exists because
        // addSkipView runs first in initView.
        countdownView.post(new GuideSizeTask(this, videoView));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // If the guide has no height yet, the animation is not started here.
        if (guideView != null && guideView.getHeight() > 0) {
            if (withAnimation) {
                guideView.startAnimation();
            }
        }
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
        stopInteractionAnimation();
    }
}
