/*
 * Splash ad view that builds its content from the ad unit and adds a shake or rotate interaction,
 * a slide-up arrow and a blurred background. The constructor creates the interaction helper and
 * finds the shake containers; onAttachedToWindow then loads the content and posts
 * AttachedSetupTask to run after layout. setupShake connects a motion listener to the shake guide
 * view. Pause, resume, detach and destroy stop, restart or release that listener, the guide view,
 * the helper and the content view together. Touches either go to gesture handling or record down
 * and up events for click macros before reporting a click.
 */
package com.milavex.sdk.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.milavex.sdk.base.models.MilavexAdUnit;
import com.milavex.sdk.base.view.SlideUpView;

import java.util.HashMap;

/**
 * 开屏广告视图
 * 包含滑动view
 */
public class SplashAdView2 extends SplashAdHost implements View.OnTouchListener {
    /**
     * 摇一摇
     */
    public RelativeLayout shakeGroup;
    public RelativeLayout shakeLayout;
    private BaseOverlayView shakeView;
    private SplashInteractionHelper shakeHelper;
    /**
     * Created in setupShake and shared with videoOption; destroy releases it and sets it to null,
     * while pause and detach only unregister it.
     */
    private MotionSensorHelper.SensorListener shakeMotion;
    public SplashBase splashContentView;


    /**
     * 添加摇一摇view
     */
    public static void setupShake(SplashAdView2 splashView) {
        // 加载摇一摇控件
        if (splashView.videoOption.shakeType == 1) {
            // Shake type 1 hides the whole shake group and returns before any listener is created.
            splashView.shakeGroup.setVisibility(View.GONE);
            return;
        }
        // The guide view is created once and reused on later calls, with its motion type taken
        // from the video option.
        if (splashView.shakeView == null) {
            splashView.shakeView = new RotateGuideView(splashView.getContext(), splashView.videoOption.getMotionType());
        }
        int size = DensityUtils.dpToPx(100f);
        splashView.shakeView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        // A new listener is made on every call; its sensitivity is applied and the option is given
        // the listener before onDataReady is called.
        splashView.shakeMotion = MotionSensorHelper.createListener(splashView.getContext(), splashView.videoOption.getMotionType(), new SplashMotionListener(splashView));
        MotionHelper.setMotionType(splashView.shakeMotion, splashView.videoOption.sensitivity);
        splashView.videoOption.setShakeMotion(splashView.shakeMotion);
        splashView.shakeMotion.onDataReady();
        // Old children are removed first, so a repeated call does not add the guide view twice.
        splashView.shakeLayout.removeAllViews();
        splashView.shakeLayout.addView(splashView.shakeView);
        //设置摇摇类型
        splashView.shakeView.normalizeType(MotionHelper.getMotionHint(splashView.videoOption.getMotionType()));
        splashView.shakeView.onShow();

    }

    /**
     * 供内部回调关闭广告
     */
    public static void dismissAd(SplashAdView2 splashView) {
        splashView.dismiss();
    }

    /**
     * Both accessors return the same slideUpView field, which addDirectionArrow sets.
     */
    public static SlideUpView getSlideUpView(SplashAdView2 splashView) {
        return splashView.slideUpView;
    }

    public static SlideUpView slideUpViewOf(SplashAdView2 splashView) {
        return splashView.slideUpView;
    }

    @Override
    public void onAdClick(String clickType) {
        super.onAdClick(clickType);
        // Marks the unit as clicked, then tells the helper about the click and stops it.
        adUnit.clicked = true;
        if (shakeHelper != null) {
            shakeHelper.setClicked(true);
            shakeHelper.stop();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Content loading and the posted setup share one try block; a failure is printed and
        // reported as action.splash.play.error with the unit's uuid, or an empty one when there is
        // no unit.
        try {
            loadSplashContent();
            post(new AttachedSetupTask(this));
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, String> reportMap = new HashMap<>();
            reportMap.put("error", "Exception: " + e.getMessage());
            ActionReporter.report(adUnit != null ? adUnit.getUuid() : "", reportMap, "action.splash.play.error", 0);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Gesture handling applies only when ThreadPools reports gesture clicks for the unit and
        // the video option exists and allows gestures; otherwise the plain tap path records macro
        // events.
        if (ThreadPools.isGestureClick(adUnit) && videoOption != null && !videoOption.isGestureDisabled()) {
            return handleGestureTouch(event);
        } else {
            try {
                // The event is copied with obtain because the framework reuses the original after
                // dispatch, and the copy is the one kept for the click macros.
                MotionEvent motionEvent = MotionEvent.obtain(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    adUnit.getMacroCommon().setDownEvent(motionEvent);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    adUnit.getMacroCommon().setUpEvent(motionEvent);
                    // Only ACTION_UP reports a click, with click type "11"; other actions are only
                    // logged.
                    onAdClick("11");
                }
                AdLog.debug("SplashBaseView", "--------onTouch----------: " + event.getAction());
            } catch (Throwable throwable) {
                AdLog.exception("splash click macro set error", throwable);
                CrashReporter.reportThrowable(throwable);
            }
        }
        // Returning true consumes every touch, so this listener keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * 初始化开屏内容
     */
    @SuppressLint("ClickableViewAccessibility")
    public void loadSplashContent() {
        // Does nothing when there is no ad unit.
        if (adUnit != null) {
            setupSkipView(skipView);
            if (adUnit.downloadInteractionType()) {
                // The app name and icon row is shown only for download-type ads, with all three
                // views present and a non-empty icon URL; a layout adjustment is then posted to
                // run after the row is laid out.
                if (appInfoLayout != null && appNameView != null && appIconView != null) {
                    String iconUrl = adUnit.getIconUrl();
                    if (!TextUtils.isEmpty(iconUrl)) {
                        ImageLoader.with(getContext())
                                .new Request(iconUrl)
                                .into(appIconView);
                        appNameView.setText(adUnit.getAppName());
                        appInfoLayout.setVisibility(View.VISIBLE);
                        if (appInfoLayout != null && layoutRoot != null) {
                            appInfoLayout.post(new SplashLayoutAdjustTask(this));
                        }
                    }
                }
            }
            AdSourceBinder.bind(adLogoView, adSourceView, adUnit);
            SplashClickListener clickDelegate = new SplashClickListener(this);
            // The dispatcher and one shared click listener are attached to the action button and,
            // when it exists, to the breath view.
            ClickEventDispatcher.attach(actionButton, adUnit, this);
            actionButton.setOnClickListener(clickDelegate);
            if (breathView != null) {
                ClickEventDispatcher.attach(breathView, adUnit, this);
                breathView.setOnClickListener(clickDelegate);
            }
            // Button style 2 selects the alternate look; every other value uses the default.
            if (videoOption.btnStyle == 2) {
                ToggleController.applyAlternateStyle(actionButton);
            } else {
                ToggleController.applyDefaultStyle(actionButton);
            }
            placeholderView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);

            // The content view replaces any previous child of the container; when creation returns
            // null, an error is reported instead.
            splashContentView = SplashBase.create(this, adUnit);
            if (splashContentView != null) {
                splashContentView.bindAdUnit(adUnit);
                contentContainer.removeAllViews();
                contentContainer.addView(splashContentView);

                String resourceLocalPath = adUnit.getAdSourceFilePath();
                String resourceExtension = FileTypeUtils.getExtension(resourceLocalPath);
                // A local GIF gets a background made by blurring the decoded file at radius 25,
                // and the source bitmap is recycled once the blurred copy is set.
                if ("gif".equals(resourceExtension)) {
                    Bitmap bitmap = BitmapFactory.decodeFile(resourceLocalPath);
                    float blurRadius = 25F;
                    Bitmap blurredBitmap = BlurUtils.blur(context, bitmap, blurRadius);
                    backgroundView.setImageBitmap(blurredBitmap);
                    bitmap.recycle();
                } else {
                    // Otherwise the background URL defaults to the icon and is replaced by the
                    // image URL for image ads or the video thumbnail for video ads; it is loaded
                    // only when non-empty.
                    String imageUrl = adUnit.getIconUrl();
                    if (adUnit.isImageAd()) {
                        imageUrl = adUnit.getImage_url();
                    } else if (adUnit.isVideoAd()) {
                        imageUrl = adUnit.getVideoThumbUrl();
                    }
                    if (!TextUtils.isEmpty(imageUrl)) {
                        ImageLoader.with(context).load(imageUrl, new BlurBackgroundCallback(this));
                    }
                }
                // The interaction helper starts only after the content view exists.
                if (shakeHelper != null) {
                    shakeHelper.start();
                }

            } else {
                HashMap<String, String> reportMap = new HashMap<>();
                reportMap.put("error", "splashAdContentView is null");
                ActionReporter.report(adUnit.getUuid(), reportMap, "action.splash.play.error", 0);
            }

        }
    }


    @Override
    public void pause() {
        super.pause();
        // Pause stops the content, unregisters the motion listener and pauses the helper; resume
        // reverses each step and also shows the guide view again.
        if (splashContentView != null) {
            splashContentView.pause();
        }
        if (shakeMotion != null) {
            shakeMotion.unregister();
        }
        if (shakeHelper != null) {
            shakeHelper.pause();
        }
    }

    @Override
    public int getLayoutId(Context context) {
        // The layout is resolved by name at runtime, and getIdentifier returns 0 when it is not
        // found.
        int vId = context.getResources().getIdentifier("milavex_layout_splash", "layout", context.getPackageName());
        return vId;
    }

    public SplashAdView2(Context context, AdReportData adReportData, MilavexAdUnit milavexAdUnit, FullScreenAd gRewardVideoAdCallback) {
        super(context, adReportData, milavexAdUnit, gRewardVideoAdCallback);
        // Both lookups read from layoutRoot, which must already be set up by the super
        // constructor.
        initShakeHelper();
        shakeGroup = (RelativeLayout) layoutRoot.findViewById(ResourceHelper.getId(context, "milavex_splash_shake_group"));
        shakeLayout = (RelativeLayout) layoutRoot.findViewById(ResourceHelper.getId(context, "milavex_splash_shake_layout"));
    }

    private void initShakeHelper() {
        shakeHelper = new SplashInteractionHelper(getContext(), adUnit, new ViewHolderAdapter(this));
    }

    @Override
    public void resume() {
        super.resume();
        if (splashContentView != null) {
            splashContentView.resume();
        }
        if (shakeMotion != null) {
            shakeMotion.onDataReady();
        }
        if (shakeView != null) {
            shakeView.onShow();
        }
        if (shakeHelper != null) {
            shakeHelper.resume();
        }
    }

    @Override
    public void destroy() {
        try {
            // Runs cleanup first, then releases each part. The motion listener and the helper are
            // set to null so later pause or resume calls skip them, and any exception is dropped.
            cleanup();
            if (shakeMotion != null) {
                shakeMotion.release();
                shakeMotion = null;
            }
            if (shakeView != null) {
                shakeView.release();
            }
            if (splashContentView != null) {
                splashContentView.release();
            }
            if (shakeHelper != null) {
                shakeHelper.stop();
                shakeHelper = null;
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detach unregisters the listener but keeps it, releases the guide view and pauses the
        // helper, so a later resume can restart data and show the guide view again.
        if (shakeMotion != null) {
            shakeMotion.unregister();
        }
        if (shakeView != null) {
            shakeView.release();
        }
        if (shakeHelper != null) {
            shakeHelper.pause();
        }
    }

    public void addDirectionArrow() {
        try {
            // Each call creates a new arrow view that is 220dp tall and sits at the start edge,
            // centred vertically with a 12dp margin; it is brought to the front and its animation
            // is posted to run after layout.
            slideUpView = new SlideUpView(getContext());
            slideUpView.setAdUnit(adUnit);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    DensityUtils.dpToPx(220f));
            arrowParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            arrowParams.leftMargin = DensityUtils.dpToPx(12f);

            this.addView(slideUpView, arrowParams);
            slideUpView.bringToFront();
            slideUpView.post(new ArrowAnimationRunnable(this));

            AdLog.debug("SplashView_one", "DirectionArrowView initialized and added to layout");

        } catch (Exception e) {
            AdLog.warn("SplashView_one", "Failed to initialize DirectionArrowView: " + e.getMessage());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only VISIBLE reaches the superclass, after the content view is told it is shown; other
        // visibility values are not applied here.
        if (visibility == View.VISIBLE) {
            if (splashContentView != null) {
                splashContentView.onShown();
            }
            super.setVisibility(visibility);
        }
    }
}
