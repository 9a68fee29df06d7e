/*
 * A popup ad view that shows one ad in a full-screen or half-screen layout, chosen from the slot's
 * show type. It fills in the title, subtitle, logo, video or image media and a coupon card, and it
 * runs a shake hint and an optional auto-close countdown. initViews inflates the layout and stores
 * the child views in fields, and the other methods read those fields; before it runs they are
 * null, so most steps are skipped. bindAdData wires clicks, the countdown and the shake hint,
 * while bindCommonResource loads images and the coupon card. In half-screen mode,
 * arrangeCouponLayout moves views around the coupon card and then posts the media loading. onPause
 * and onResume freeze and restart the close countdown by saving its remaining time, and destroy
 * cancels the countdown and any pending handler messages.
 */
package com.zenvero.qualarel.mob.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import com.zenvero.qualarel.R;
import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.TemplateAd;
import com.zenvero.qualarel.mob.view.coupon.CouponCardStyle;
import com.zenvero.qualarel.mob.view.coupon.CouponViewHelper;
import com.zenvero.qualarel.widget.CloseCountdownView;
import com.zenvero.qualarel.widget.RoundedCornerConstraintLayout;

import config.AdConfig;
import callback.CountdownFinishListener;
import callback.CouponCardRunnable;
import qualarel.core.AdLoadParams;
import countdown.CountdownHelper;
import image.BlurImageLoader;
import log.ErrorLogger;
import qualarel.support.BitmapUtil;
import qualarel.support.DensityUtil;
import qualarel.support.ShakeUtil;

import java.lang.ref.WeakReference;

public class PopupAdView extends BaseAdView {

    /**
     * Countdown ring for the close button; onPause and onResume read and write its
     * remainingMillis, deadlineMillis, running and listener fields directly.
     */
    public CloseCountdownView closeCountdownView;
    public TextView closeTextView;
    public TextView titleTextView;
    public TextView subTitleTextView;
    public ImageView logoImageView;
    /**
     * Group holding the large shake hint; bindAdData shows it only while the view is visible to
     * the user.
     */
    public Group shakeGroup;
    public ImageView shakeImageView;
    public TextView shakeTextView;
    public TextView moreTextView;
    public TextView shakeDetailTextView;
    /**
     * Container for the small shake hint; the handler's message 2 makes it visible in place of the
     * large hint.
     */
    public LinearLayout shakeLinearLayout;
    public ImageView smallShakeImageView;
    public ConstraintLayout bottomConstraintLayout;
    /**
     * Looked up only in half-screen mode, so it stays null for the full-screen layout;
     * setCouponMargin does nothing while it is null.
     */
    public ConstraintLayout centerConstraintLayout;
    public ImageView backgroundImageView;
    /**
     * Blurred or black backdrop behind the media in half-screen mode; it shares bottom-margin
     * changes with the ad image and the video view.
     */
    public ImageView halfBackgroundImageView;
    public static final int INITIAL_FLAG = 0;

    /**
     * Created at the end of initViews and set to null in destroy; every use checks for null first.
     */
    public PopupMessageHandler messageHandler;

    public ImageView adImageView;
    public ImageView adsLogoImageView;
    /**
     * Coupon card view; its id is used as the anchor for the shake and logo views in
     * arrangeCouponLayout.
     */
    public View couponCardView;

    // Static handler to prevent memory leaks
    public static class PopupMessageHandler extends Handler {
        /**
         * Holds the view only weakly, so a delayed message still queued does not keep a destroyed
         * popup in memory.
         */
        public final WeakReference<PopupAdView> viewRef;
        
        public PopupMessageHandler(PopupAdView view) {
            viewRef = new WeakReference<>(view);
        }
        
        @Override
        public final void handleMessage(Message msg) {
            try {
                PopupAdView targetView = viewRef.get();
                if (targetView != null && !targetView.isDestroyed) {
                    // Replace the large shake hint with the small one
                    if (msg.what == 2) {
                        try {
                            if (targetView.shakeImageView != null) {
                                targetView.shakeImageView.setVisibility(View.GONE);
                            }
                            if (targetView.shakeTextView != null) {
                                targetView.shakeTextView.setVisibility(View.GONE);
                            }
                            if (targetView.shakeLinearLayout != null) {
                                targetView.shakeLinearLayout.setVisibility(View.VISIBLE);
                            }
                            if (targetView.smallShakeImageView != null) {
                                ShakeUtil.startShakeAnimation(targetView.smallShakeImageView);
                            }
                        } catch (Throwable e){
                            ErrorLogger.log("PopupAdView", e);
                        }
                    }
                    // Reached only for a live view; when the view is gone or destroyed, the
                    // message is dropped without calling super.
                    super.handleMessage(msg);
                }
            } catch (Throwable e) {
                ErrorLogger.log("PopupAdView" ,e);
            }
        }
    }

    /**
     * True only while an auto-close countdown has been started in bindAdData; onResume restarts
     * the countdown only when this is true, and destroy clears it.
     */
    public boolean countdownActive;

    public PopupAdView(Activity activity, AdLoadParams options, AdDataAccessor adData, AdDataModel adDataModel, TemplateAd ad) {
        super(activity, options, adData, adDataModel, ad);
    }

    /**
     * Static accessor for the private bottom-strip height, so code holding only a PopupAdView
     * reference can read it.
     */
    public static int getBottomStripHeight(PopupAdView view) {
        return view.getHalfPopupBottomStripHeightPx();
    }

    /**
     * Returns 0 when the bottom strip is hidden; otherwise it converts 80 dp to pixels for the
     * current display.
     */
    private int getHalfPopupBottomStripHeightPx() {
        if (hideBottomStrip) {
            return 0;
        }
        return DensityUtil.dp2px(getContext(), 80.0f);
    }

    @Override
    public final void initViews() {
        try {
            // Inflates straight into this view with attachToRoot set to true. getLayoutId calls
            // isHalfScreen, which treats null adData as half-screen, so a popup without data gets
            // the half layout.
            LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
            adImageView = findViewById(R.id.qualarel_iv_ad);
            backgroundImageView = findViewById(R.id.qualarel_iv_background);
            halfBackgroundImageView = findViewById(R.id.qualarel_iv_half_background);
            closeTextView = findViewById(R.id.qualarel_tv_close);
            closeCountdownView = findViewById(R.id.qualarel_iv_close_small);
            // Binds the text and ring close views to the ad data before any click listener is
            // attached to them.
            CountdownHelper.bindCloseViews(closeTextView , closeCountdownView, adData);
            titleTextView = findViewById(R.id.qualarel_tv_title);
            subTitleTextView = findViewById(R.id.qualarel_tv_sub_title);
            logoImageView = findViewById(R.id.qualarel_iv_logo);
            adsLogoImageView = findViewById(R.id.qualarel_iv_ads_logo);
            applyHideIconLogo(adsLogoImageView , R.drawable.qualarel_ads_logo_deep_big);
            shakeGroup = findViewById(R.id.qualarel_group_shake);
            shakeImageView = findViewById(R.id.qualarel_iv_shake);
            shakeTextView = findViewById(R.id.qualarel_tv_shake);
            moreTextView = findViewById(R.id.qualarel_tv_more);
            shakeDetailTextView = findViewById(R.id.qualarel_tv_shake_detail);
            smallShakeImageView = findViewById(R.id.qualarel_iv_small_shake);
            shakeLinearLayout = findViewById(R.id.qualarel_ll_shake);
            bottomConstraintLayout = findViewById(R.id.qualarel_ct_bottom);
            if (isHalfScreen()) {
                centerConstraintLayout = findViewById(R.id.qualarel_ct_center);
            }
            textureView = findViewById(R.id.qualarel_video_view);
            volumeButton = findViewById(R.id.qualarel_iv_volume);

            couponCardView = findViewById(R.id.qualarel_coupon_card);

            // A non-empty configured label overrides the bundled string; a null or empty label
            // falls back to the resource. The shake description below uses the same rule.
            String moreLabel = AdConfig.knowMoreText;
            if (TextUtils.isEmpty(moreLabel)) {
                moreLabel = getContext().getString(R.string.qualarel_know_more);
            }
            if (moreTextView != null) {
                moreTextView.setText(moreLabel);
            }
            String shakeDesc = AdConfig.shakeKnowMoreText;
            if (TextUtils.isEmpty(shakeDesc)) {
                shakeDesc = getContext().getString(R.string.qualarel_shake_know_more);
            }
            if (shakeDetailTextView != null) {
                shakeDetailTextView.setText(shakeDesc);
            }
            if (adData != null) {
                // Media, title and subtitle are filled in only when the response really holds an
                // ad; otherwise the layout keeps its defaults.
                if (AdDataUtil.hasAd(adData.response)) {
                    if (adData.hasVideo()) {
                        if (textureView != null) {
                            textureView.setVisibility(View.VISIBLE);
                        }
                        if (volumeButton != null) {
                            volumeButton.setVisibility(View.VISIBLE);
                            // Sets the grey volume icon to match the current muted flag, so the
                            // first frame already shows the right state.
                            if (muted) {
                                volumeButton.setImageResource(R.drawable.qualarel_volume_off_grey);
                            } else {
                                volumeButton.setImageResource(R.drawable.qualarel_volume_on_grey);
                            }
                        }
                        // In full screen, the image view behind the video gets a black background
                        // so letterboxed video shows black bars.
                        if (!isHalfScreen() && adImageView != null) {
                            adImageView.setBackgroundColor(Color.BLACK);
                        }
                        if (closeTextView != null) {
                            AdResponse2 response = adData.response;
                            // Close size defaults to 0 when there is no response, no close config
                            // or an exception. Only the value 2 leaves the text close view without
                            // the bordered grey background; for example, size 1 or 0 gets the
                            // border.
                            int closeButtonSize = 0;
                            if (response != null) {
                                try {
                                    AdResponse2.CloseConfig closeConfig = response.closeConfig;
                                    if (closeConfig != null) {
                                        closeButtonSize = closeConfig.size;
                                    }
                                } catch (Throwable e) {
                                    ErrorLogger.log("AdDataUtil.getCloseSize", e);
                                    closeButtonSize = 0;
                                }
                            }
                            boolean isTextClose = (closeButtonSize == 2);
                            if (!isTextClose) {
                                closeTextView.setBackgroundResource(R.drawable.qualarel_light_grey_15_border);
                            }
                        }
                        // The video surface is set up only in the video branch; image-only ads
                        // hide the video view and the volume button instead.
                        initSurface();
                    } else {
                        if (textureView != null) {
                            textureView.setVisibility(View.GONE);
                        }
                        if (volumeButton != null) {
                            volumeButton.setVisibility(View.GONE);
                        }
                    }
                    if (titleTextView != null) {
                        // Uses the logo title when there is one, otherwise the generic see-web
                        // string.
                        if (!TextUtils.isEmpty(adData.getLogoTitle())) {
                            titleTextView.setText(adData.getLogoTitle());
                        } else {
                            titleTextView.setText(getContext().getString(R.string.qualarel_see_web));
                        }
                    }
                    if (subTitleTextView != null) {
                        subTitleTextView.setText(AdDataUtil.getAdTitle(adData.response));
                    }
                }
            }
            // Created after the views are found, so a message that arrives later always finds the
            // shake views set.
            messageHandler = new PopupMessageHandler(this);
            // The text close view and the countdown ring share one listener; a click does nothing
            // while templateAd is null.
            View.OnClickListener closeListener = v -> {
                if (templateAd != null) templateAd.closeAd();
            };
            if (closeTextView != null) {
                closeTextView.setOnClickListener(closeListener);
            }
            if (closeCountdownView != null) {
                closeCountdownView.setOnClickListener(closeListener);
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumeVideo();
        // remainingMillis of 0 or more means onPause saved a paused countdown, and -1 means
        // nothing was saved. For example, with 3200 ms saved, the deadline becomes now plus 3200,
        // the field is reset to -1 and ticking restarts. With 0 saved, the countdown ended while
        // paused, so it finishes now.
        if (closeCountdownView != null && countdownActive && closeCountdownView.remainingMillis >= 0) {
            if (closeCountdownView.remainingMillis > 0) {
                closeCountdownView.deadlineMillis = SystemClock.elapsedRealtime() + closeCountdownView.remainingMillis;
                closeCountdownView.remainingMillis = -1;
                closeCountdownView.running = true;
                closeCountdownView.scheduleTick();
            }
            else {
                closeCountdownView.remainingMillis = -1;
                closeCountdownView.progress = 0;
                closeCountdownView.invalidate();
                CloseCountdownView.CountdownListener listener = closeCountdownView.listener;
                // The listener is cleared before it is called, so a second resume or tick cannot
                // fire the finish callback twice.
                closeCountdownView.listener = null;
                if (listener != null) {
                    try {
                        listener.onCountdownFinished();
                    }catch (Throwable e){
                        ErrorLogger.log("CloseCountdownView", e);
                    }
                }
            }
        }
    }

    @Override
    public final void attachPlayer(MediaPlayer player) {
        try {
            super.attachPlayer(player);
            // Check if view is destroyed or not attached before starting playback
            if (isDestroyed || !isAttachedToWindow() || mediaPlayer == null || !isResourceReady) {
                return;
            }
            try {
                // Skips start when the player is already playing. An IllegalStateException from a
                // player in the wrong state is logged, not thrown.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
            } catch (IllegalStateException ex) {
                ErrorLogger.log("PopupAdView", ex);
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        pausePlayback();
        // Drops the pending shake-swap message so it cannot change the views while the popup is
        // paused.
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        if (closeCountdownView != null && closeCountdownView.running) {
            // Saves the time left, never below 0, and stops ticking. For example, a deadline of
            // 10000 and a clock of 8500 store 1500 ms, which onResume later adds back onto the
            // clock.
            closeCountdownView.remainingMillis = Math.max(0L, closeCountdownView.deadlineMillis - SystemClock.elapsedRealtime());
            closeCountdownView.running = false;
            closeCountdownView.removeCallbacks(closeCountdownView.tickRunnable);
        }
    }

    @Override
    public final void bindAdData() {
        try {
            // Self-rendered ads make the whole view clickable in full screen, or the center panel
            // in half screen, looked up again here. Other ads route interaction through the
            // more-text view only.
            if (!isHalfScreen()) {
                if (isSelfRendered()) {
                    setupClickListener(true,this);
                }
                else {
                    setInterActionListener(moreTextView);
                }
            } else {
                if (isSelfRendered()) {
                    centerConstraintLayout = findViewById(R.id.qualarel_ct_center);
                    setupClickListener(true,centerConstraintLayout);
                }
                else {
                    setInterActionListener(moreTextView);
                }
            }
            if (adData != null) {
                AdResponse2 response = adData.response;
                // Auto-close comes from the slot config and counts as false when the response, the
                // config or the lookup fails.
                boolean autoClose = false;
                if (response != null) {
                    try {
                        AdResponse2.SlotConfig slotConfig = AdDataUtil.getSlotConfig(response);
                        if (slotConfig != null) {
                            autoClose = slotConfig.autoClose;
                        }
                    } catch (Throwable e) {
                        ErrorLogger.log("AdDataUtil.isInterstitialAdAutoClose", e);
                        autoClose = false;
                    }
                }
                if (autoClose) {
                    AdResponse2 closeResponse = adData.response;
                    int closeDelay = 0;
                    if (closeResponse != null) {
                        try {
                            AdResponse2.SlotConfig slotConfig = AdDataUtil.getSlotConfig(closeResponse);
                            if (slotConfig != null) {
                                closeDelay = slotConfig.autoCloseCountdown;
                            }
                        } catch (Throwable e) {
                            ErrorLogger.log("AdDataUtil.getAutoCloseCountdown", e);
                            closeDelay = 0;
                        }
                    }
                    // A delay of 0 from the response falls back to the global seconds value. The
                    // countdown starts only when the result is positive, converted to
                    // milliseconds; for example, 5 becomes 5000 ms. If both values are 0, no
                    // countdown starts and countdownActive is left unchanged.
                    if (closeDelay == 0) {
                        closeDelay = AdConfig.autoCloseSeconds;
                    }
                    if(closeDelay > 0){
                        countdownActive = true;
                        CountdownHelper.startCountdown(closeCountdownView ,closeDelay*1000L, new CountdownFinishListener(this));
                    }
                }
                else{
                    // With auto-close off or no ad data, any running countdown is cancelled and
                    // onResume will not revive it.
                    countdownActive = false;
                    CountdownHelper.cancelCountdown(closeCountdownView);
                }
            } else {
                countdownActive = false;
                CountdownHelper.cancelCountdown(closeCountdownView);
            }
            // The shake hint starts only when the popup is visible. Message 2, sent after 2000 ms,
            // makes the handler swap the large hint for the small one.
            if (isVisibleToUser()) {
                if (shakeGroup != null) {
                    shakeGroup.setVisibility(View.VISIBLE);
                }
                if (shakeImageView != null) {
                    ShakeUtil.startShakeAnimation(shakeImageView);
                }
                if (messageHandler != null){
                    messageHandler.sendEmptyMessageDelayed(2, 2000L);
                }
            } else {
                if (shakeGroup != null) {
                    shakeGroup.setVisibility(View.GONE);
                }
            }
            // The deferred interaction binding on the more-text view is skipped once a click has
            // already been triggered.
            if (!isClickTriggered) {
                postInteractionBinding(false , moreTextView);
            }
            showCouponGuide();
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }        
    }

    @Override
    public View getOptimizeInteractionView() {
        return moreTextView;
    }

    @Override
    public final void bindCommonResource() {
        try {
            super.bindCommonResource();
            if (adData != null) {
                if (isHalfScreen()) {
                    if (adData.hasVideo()) {
                        if (halfBackgroundImageView != null) {
                            halfBackgroundImageView.setVisibility(View.VISIBLE);
                            if (adController != null && adController.getBitmap(adController.coverImage) != null && !adController.getBitmap(adController.coverImage).isRecycled()) {
                                halfBackgroundImageView.setImageBitmap(BitmapUtil.createBackground(adController.getBitmap(adController.coverImage)));
                            }
                            else{
                                halfBackgroundImageView.setBackgroundColor(Color.BLACK);
                            }
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(adData.getAdImageUrl())) {
                        loadBackgroundImageLater();
                    }
                }
                loadLogoImage();
                bindCouponCard(couponCardView, isHalfScreen() ? CouponCardStyle.HORIZONTAL_MID : CouponCardStyle.HORIZONTAL_BOTTOM);
                bindCouponCtaClick(couponCardView);
                if (isHalfScreen()) {
                    // In half-screen mode the coupon runnable is posted, so it runs after the
                    // current binding pass has finished.
                    post(new CouponCardRunnable(this));
                }
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    public final void loadBackgroundImageLater(){
        // Posting defers the blur until a later main-thread turn, after the current setup call has
        // returned.
        post(this::loadBackgroundImage);
    }

    public final void loadBackgroundImage(){
        try {
            // The posted task may run after destroy, so it exits then instead of touching released
            // views.
            if (isDestroyed) {
                return;
            }
            // Blurs only when the ad bitmap exists, is not recycled and both target views were
            // found; otherwise the image views keep their current content.
            if (adController != null && adController.getBitmap(adController.adImage) != null && !adController.getBitmap(adController.adImage).isRecycled() && adImageView != null && backgroundImageView != null) {
                BlurImageLoader.loadWithBlurBackground(adController.getBitmap(adController.adImage),adImageView,backgroundImageView);
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    public final void loadLogoImage(){
        try {
            if (logoImageView != null && adData != null) {
                // Shows the placeholder drawable when there is no logo URL or when the logo bitmap
                // is missing or recycled.
                if (!TextUtils.isEmpty(adData.getLogoImageUrl())) {
                    if (adController != null && adController.getBitmap(adController.logoImage) != null && !adController.getBitmap(adController.logoImage).isRecycled()) {
                        logoImageView.setImageBitmap(adController.getBitmap(adController.logoImage));
                    }
                    else{
                        logoImageView.setImageResource(R.drawable.qualarel_no_title);
                    }
                }
                else{
                    logoImageView.setImageResource(R.drawable.qualarel_no_title);
                }
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    public final boolean isHalfScreen() {
        // With no ad data this returns half-screen. A missing response or slot config, or a failed
        // lookup, makes the show type 0, and the result is true only if that type equals the
        // half-screen value. It is recomputed on every call.
        if (adData == null) {
            return true;
        }
        AdResponse2 response = adData.response;
        int showType = 0;
        if (response != null) {
            try {
                AdResponse2.SlotConfig slotConfig = AdDataUtil.getSlotConfig(response);
                if (slotConfig != null) {
                    showType = slotConfig.showType;
                }
            } catch (Throwable e) {
                ErrorLogger.log("AdDataUtil.getSlotShowType", e);
                showType = 0;
            }
        }
        return showType == AdsTemplate.ScreenArea.HALF_SCREEN.getValue();
    }

    public final void loadMediaLater(boolean isPreview) {
        // Defers the media load to a later main-thread turn, after the current call returns.
        post(() -> loadMediaImages(isPreview));
    }

    public final void loadMediaImages(boolean isPreview) {
        try {
            if (isDestroyed){
                return;
            }
            if (adImageView != null && halfBackgroundImageView != null) {
                // Wait until the image view has been measured
                if (adImageView.getWidth() <= 0 || adImageView.getHeight() <= 0) {
                    adImageView.post(() -> loadMediaImages(isPreview));
                    return;
                }
                if (adController != null && adController.getBitmap(adController.adImage) != null && !adController.getBitmap(adController.adImage).isRecycled()) {
                    BlurImageLoader.loadHalfWithBlurBackground(adController.getBitmap(adController.adImage), adImageView, halfBackgroundImageView,isPreview);
                }
            }
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    /**
     * Gives the ad image, the blurred backdrop and the video view the same bottom margin so they
     * stay aligned; arrangeCouponLayout passes 0 once the bottom strip is hidden.
     */
    private void setHalfMediaBottomMargin(int margin) {
        ConstraintLayout.LayoutParams adImageParams = CouponViewHelper.getConstraintParams(adImageView);
        if (adImageParams != null) {
            adImageParams.bottomMargin = margin;
            CouponViewHelper.applyConstraintParams(adImageView , adImageParams);
        }

        ConstraintLayout.LayoutParams blurParams = CouponViewHelper.getConstraintParams(halfBackgroundImageView);
        if (blurParams != null) {
            blurParams.bottomMargin = margin;
            CouponViewHelper.applyConstraintParams(halfBackgroundImageView , blurParams);
        }

        // Video view follows the same bottom margin
        ConstraintLayout.LayoutParams videoParams = CouponViewHelper.getConstraintParams(textureView);
        if (videoParams == null) {
            return;
        }
        videoParams.bottomMargin = margin;
        CouponViewHelper.applyConstraintParams(textureView , videoParams);
    }

    public final void loadHalfBackgroundSafely(int startMargin) {
        // Runs the half-background step inside a catch, because loadHalfBackground has no error
        // handling of its own.
        Runnable task = () -> loadHalfBackground(startMargin);
        try {
            task.run();
        } catch (Throwable e) {
            ErrorLogger.log("PopupAdView", e);
        }
    }

    public final void loadHalfBackground(int startMargin) {
        // Skips all work after destroy, because it is reached through a posted task.
        if (isDestroyed){
            return;
        }
        // Applies the coupon card's side margins once the center panel has a width, then posts the
        // media load in preview mode.
        setCouponMargin(startMargin);
        loadMediaLater(true);
        if (adData != null && adData.hasVideo() &&
                halfBackgroundImageView != null &&
                adController != null &&
                adController.getBitmap(adController.coverImage) != null &&
                !adController.getBitmap(adController.coverImage).isRecycled()) {
            // For video ads, the cover bitmap is shown with 16 dp rounded corners, but only when
            // rounding returned a usable, non-recycled bitmap.
            float radius = DensityUtil.dp2px(getContext() , 16.0f);
            Bitmap blurBitmap = BitmapUtil.roundCorners(adController.getBitmap(adController.coverImage), radius);
            if(blurBitmap != null && !blurBitmap.isRecycled()){
                halfBackgroundImageView.setImageBitmap(blurBitmap);
            }
        }
    }


    public final void arrangeCouponLayout(){
        try {
            // Does nothing without a coupon card or a context.
            if (couponCardView == null || getContext() == null) {
                return;
            }
            // Sizes in dp converted to pixels: a 60 dp tall card, 12 dp side margins and a 20 dp
            // gap above the bottom edge.
            int height = DensityUtil.dp2px(getContext(), 60.0f);
            int margin = DensityUtil.dp2px(getContext(), 12.0f);
            int gap = DensityUtil.dp2px(getContext(), 20.0f);
            int couponViewId = couponCardView.getId();
            if (bottomConstraintLayout != null) {
                // Hides the bottom strip and removes the media bottom margins, so the coupon card
                // can take the bottom of the panel.
                bottomConstraintLayout.setVisibility(View.GONE);
            }
            setHalfMediaBottomMargin(0);
            ConstraintLayout.LayoutParams couponParams = CouponViewHelper.getConstraintParams(couponCardView);
            if (couponParams == null) {
                return;
            }
            // Width 0 with start and end tied to the parent stretches the card between the 12 dp
            // side margins.
            couponParams.width = 0;
            couponParams.height = height;
            couponParams.startToStart = ConstraintSet.PARENT_ID;
            couponParams.endToEnd = ConstraintSet.PARENT_ID;
            couponParams.bottomToBottom = ConstraintSet.PARENT_ID;
            // Top and bottom-to-top constraints are cleared so only the bottom anchor remains;
            // otherwise the card could be centered or stretched vertically.
            couponParams.topToTop = ConstraintSet.UNSET;
            couponParams.bottomToTop = ConstraintSet.UNSET;
            couponParams.leftMargin = margin;
            couponParams.rightMargin = margin;
            couponParams.bottomMargin = gap;
            CouponViewHelper.applyConstraintParams(couponCardView , couponParams);
            try {
                // Raises the card above the media views so it is drawn on top; a failure is only
                // logged.
                couponCardView.bringToFront();
            } catch (Throwable e) {
                ErrorLogger.log("CouponViewHelper.bringToFrontSafely", e);
            }

            if (shakeImageView != null) {
                ConstraintLayout.LayoutParams shakeIvParams = CouponViewHelper.getConstraintParams(shakeImageView);
                if (shakeIvParams != null) {
                    // The large shake image is constrained between the parent top and the card's
                    // bottom, and bias 0.42 places it a little above the middle.
                    shakeIvParams.topToTop = ConstraintSet.PARENT_ID;
                    shakeIvParams.bottomToBottom = couponViewId;
                    shakeIvParams.bottomToTop = ConstraintSet.UNSET;
                    shakeIvParams.verticalBias = 0.42f;
                    CouponViewHelper.applyConstraintParams(shakeImageView , shakeIvParams);
                }
            }
            if (shakeLinearLayout != null) {
                ConstraintLayout.LayoutParams shakeLlParams = CouponViewHelper.getConstraintParams(shakeLinearLayout);
                if (shakeLlParams != null) {
                    // The small shake row and the ads logo below it are anchored just above the
                    // card, with 12 dp and 8 dp gaps respectively.
                    shakeLlParams.bottomToTop = couponViewId;
                    shakeLlParams.bottomToBottom = ConstraintSet.UNSET;
                    shakeLlParams.bottomMargin = DensityUtil.dp2px(getContext(), 12f);
                    CouponViewHelper.applyConstraintParams(shakeLinearLayout , shakeLlParams);
                }
            }
            if (adsLogoImageView != null) {
                ConstraintLayout.LayoutParams adsLogoParams = CouponViewHelper.getConstraintParams(adsLogoImageView);
                if (adsLogoParams != null) {
                    adsLogoParams.bottomToTop = couponViewId;
                    adsLogoParams.bottomToBottom = ConstraintSet.UNSET;
                    adsLogoParams.endToEnd = ConstraintSet.PARENT_ID;
                    adsLogoParams.bottomMargin = DensityUtil.dp2px(getContext(), 8f);
                    CouponViewHelper.applyConstraintParams(adsLogoImageView , adsLogoParams);
                }
            }
            // Rounds all corners of the center panel, since the card now sits inside its bottom
            // edge.
            if (centerConstraintLayout instanceof RoundedCornerConstraintLayout) {
                ((RoundedCornerConstraintLayout) centerConstraintLayout).setRoundAllCorners(true);
            }
            // Posted so the new layout params are applied before the margins and media are set
            // again, using the same 12 dp margin.
            post(() -> loadHalfBackgroundSafely(margin));
        }catch (Throwable e){
            ErrorLogger.log("PopupAdView", e);
        }
    }

    public final void setCouponMargin(int margin){
        if (couponCardView != null && centerConstraintLayout != null) {
            // Waits until the center panel has a width, then re-applies the stretched width and
            // the equal side margins to the coupon card.
            CouponViewHelper.postWhenWidthReady(centerConstraintLayout , () -> {
                ConstraintLayout.LayoutParams couponParamsNew = CouponViewHelper.getConstraintParams(couponCardView);
                if (couponParamsNew == null) {
                    return;
                }
                couponParamsNew.width = 0;
                couponParamsNew.startToStart = ConstraintSet.PARENT_ID;
                couponParamsNew.endToEnd = ConstraintSet.PARENT_ID;
                couponParamsNew.leftMargin = margin;
                couponParamsNew.rightMargin = margin;
                CouponViewHelper.applyConstraintParams(couponCardView , couponParamsNew);
            });
        }
    }

    private int getLayoutId() {
        // The two layouts differ, so every later lookup by view id depends on this choice made at
        // inflation.
        if (isHalfScreen()) {
            return R.layout.qualarel_half_popup_ad_layout;
        }
        return R.layout.qualarel_popup_ad_layout;
    }

    @Override
    public final void destroy() {
        // countdownActive is cleared and the countdown cancelled first, so a later onResume cannot
        // restart it. Pending handler messages are removed and the handler is released before the
        // base class tears down.
        countdownActive = false;
        CountdownHelper.cancelCountdown(closeCountdownView);
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
            messageHandler = null;
        }
        super.destroy();
    }
}
