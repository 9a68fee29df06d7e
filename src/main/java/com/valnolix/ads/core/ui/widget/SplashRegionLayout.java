/*
 * Builds a splash ad screen whose interaction is a tappable bar near the bottom. initView adds the
 * children in order (image, video, a 70dp region bar, the countdown control and the ad label),
 * then adjusts the video's mute button. The region bar is returned by getHotRegionView, while
 * getShakeView returns null. When withAnimation is set, the bar gets an animated border drawable
 * and a ripple hand, and onDetachedFromWindow stops that drawable; otherwise static images are
 * used. The countdown and the ad label share one bottom row, 20dp above the edge.
 */
package com.valnolix.ads.core.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnolix.ads.R;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.video.VideoPlayerView;
import com.valnolix.ads.core.ValnoLixAssets;

public class SplashRegionLayout extends BaseSplashLayout {

    /**
     * Fixed id for the region text, so the hand view's RIGHT_OF rule can find it inside the
     * region's RelativeLayout.
     */
    private final static int REGION_TEXT_ID = 1002;

    private View hotRegionView;
    /**
     * Set only when withAnimation is on, so that onDetachedFromWindow can stop it; otherwise it
     * stays null.
     */
    private AnimatedBorderRegionDrawable regionDrawable;

    public SplashRegionLayout(Context context) {
        super(context);
    }

    public SplashRegionLayout(Context context, Builder builder) {
        super(context, builder);
    }

    public static class Builder extends BaseSplashLayout.Builder {

        @Override
        public SplashRegionLayout build(Context context) {
            return new SplashRegionLayout(context, this);
        }
    }

    @Override
    public ShakeView getShakeView() {
        return null;
    }

    @Override
    public View getHotRegionView() {
        return hotRegionView;
    }

    /**
     * Always returns 0, so each bottom margin that adds it reduces to its plain dp value.
     */
    private int getBottomLogoHeight() {
        return 0;
    }

    @Override
    public void initView() {
        setClipChildren(false);
        // The order in which views are added sets their z-order, so the image and video go first
        // and the region, skip control and label draw on top of the media.
        addImageView();
        addVideoView();
        addRegionLayout();
        addSkipView();
        addAdvertisementView();
        // Runs last because it looks up the video view that addVideoView created; it does nothing
        // when there is no video.
        updateMutePosition();
    }

    private void addSkipView() {
        countdownView = new CountdownView(getContext());
        countdownView.setDuration(adConfig.duration);
        countdownView.setTextColor(Color.parseColor("#FFFFFFFF"));
        countdownView.setTextSize(14);
        countdownView.setBgColor(Color.parseColor("#80000000"));
        countdownView.setOnTouchListener(adConfig.touchListener);
        countdownView.setOnClickListener(new RegionClickListener(this));
        countdownView.setCountdownListener(new RegionCountdownListener(this));
        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Bottom-end corner, 20dp in from the right; with getBottomLogoHeight at 0, the bottom
        // margin is just 20dp, the same row as the ad label.
        param.gravity = Gravity.BOTTOM | Gravity.END;
        param.rightMargin = DensityUtils.dpToPx(getContext(), 20);
        param.bottomMargin = DensityUtils.dpToPx(getContext(), 20) + getBottomLogoHeight();
        addView(countdownView, param);
    }

    private void addAdvertisementView() {
        View adTextView = new AdvertisementView.Builder()
                .setHeight(31)
                .setCreativeId(creativeId)
                .build(getContext());
        // Relies on AdvertisementView.Builder having already attached layout params of this
        // layout's LayoutParams type; they are changed here and set back on the view.
        LayoutParams params = (LayoutParams) adTextView.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        params.leftMargin = DensityUtils.dpToPx(getContext(), 20);
        // AD 标签也严格放在同一排（底部 20dp 行）
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 20) + getBottomLogoHeight();
        adTextView.setLayoutParams(params);
        addView(adTextView);
    }

    private void addRegionLayout() {
        // 热区矩形离底部 77.5dp（底部边距；不影响热区高度）。
        RelativeLayout regionLayout = new RelativeLayout(getContext());
        regionLayout.setClipChildren(false);
        // -1 is MATCH_PARENT, so the bar is full width minus 25dp on each side, at a fixed 70dp
        // height; on a 360dp-wide screen it is 310dp wide.
        LayoutParams params = new LayoutParams(-1, DensityUtils.dpToPx(getContext(), 70));
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.leftMargin = DensityUtils.dpToPx(getContext(), 25);
        params.rightMargin = DensityUtils.dpToPx(getContext(), 25);
        params.bottomMargin = DensityUtils.dpToPx(getContext(), 77.5f) + getBottomLogoHeight();
        // The animated drawable starts at once, before attach; the static branch uses a background
        // resource and leaves regionDrawable null.
        if (withAnimation) {
            regionDrawable = new AnimatedBorderRegionDrawable(getContext());
            regionLayout.setBackground(regionDrawable);
            regionDrawable.start();
        } else {
            regionLayout.setBackgroundResource(R.drawable.valnolix_region_bg_80);
        }
        TextView regionText = createRegionText();
        View handView = createHands();
        // The text has to be a child carrying REGION_TEXT_ID for the hand's RIGHT_OF rule to
        // resolve; because the text is centred, the hand sits just right of centre.
        regionLayout.addView(regionText);
        regionLayout.addView(handView);
        addView(regionLayout, params);
        // Stored so that getHotRegionView returns the whole bar, including the text and the hand.
        hotRegionView = regionLayout;
    }

    private TextView createRegionText() {
        TextView regionText = new TextView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        regionText.setId(REGION_TEXT_ID);
        regionText.setLayoutParams(params);
        regionText.setText("点击查看详情");
        regionText.setTextColor(Color.WHITE);
        regionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        regionText.setGravity(Gravity.CENTER);
        return regionText;
    }

    private View createHands() {
        // The hand is 42dp wide and as tall as the bar, aligned to the bottom and placed 12dp to
        // the right of the text.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 42), ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.RIGHT_OF, REGION_TEXT_ID);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = DensityUtils.dpToPx(getContext(), 12);
        // The animated branch returns a ripple hand whose animation starts immediately; otherwise
        // a static hand image is loaded from bundled assets.
        if (withAnimation) {
            RippleHandView rippleHandView = new RippleHandView(getContext());
            rippleHandView.setLayoutParams(params);
            rippleHandView.startAnimation();
            return rippleHandView;
        }
        ImageView notificationView = new ImageView(getContext());
        notificationView.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(getContext(), "valnolix/ic_hand.png"));
        notificationView.setLayoutParams(params);
        return notificationView;
    }

    private void updateMutePosition() {
        VideoPlayerView videoPlayerView = getVideoView();
        if (videoPlayerView != null) {
            // Changes the mute layout directly with fixed arguments, whereas the scroll, shake and
            // turn layouts post their video updates to run later.
            videoPlayerView.updateMuteButtonLayout(60, 0);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Non-null only on the animated path, so the static background has nothing to stop.
        if (regionDrawable != null) {
            regionDrawable.stop();
        }
    }
}
