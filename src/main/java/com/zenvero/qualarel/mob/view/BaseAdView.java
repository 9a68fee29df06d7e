/*
 * Provides the abstract ConstraintLayout base for ad views: it plays an optional video through a
 * MediaPlayer, reports quartile progress, turns taps and device shakes into ad clicks, and shows
 * coupon cards and logos from the ad data. The constructor calls initViews, and loadAdResources
 * either reuses or creates an AdTracker2, whose readiness arrives in onResourceReady, which starts
 * playback when playWhenReady is set. Progress runs on a ProgressHandler that re-posts message 1
 * every second while canPlayVideo holds. Shake handling registers this view with the shared
 * GlobalShakeManager singleton and converts accelerometer or gyroscope readings into a USER_SHAKE
 * click. destroy sets isDestroyed, which the playback and sensor paths check, then releases the
 * player, the tracker and the click optimizer.
 */
package com.zenvero.qualarel.mob.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvero.qualarel.entity.AdResponse2;
import com.zenvero.qualarel.entity.AdsTemplate;
import com.zenvero.qualarel.log.LogParams;
import com.zenvero.qualarel.mob.ad.AdDataAccessor;
import com.zenvero.qualarel.mob.ad.AdDataModel;
import com.zenvero.qualarel.mob.ad.AdDataUtil;
import com.zenvero.qualarel.mob.ad.GlobalShakeManager;
import com.zenvero.qualarel.mob.ad.ShakeListener;
import com.zenvero.qualarel.mob.ad.TemplateAd;
import com.zenvero.qualarel.mob.view.coupon.CouponCardBinder;
import com.zenvero.qualarel.mob.view.coupon.CouponCardStyle;

import java.lang.ref.WeakReference;

import k3.DebugLog2;
import k3.ErrorLogger;

import o3.AdTracker2;

import p3.ClickOptimizeConfig;
import p3.ClickListener;
import p3.CompletionListener;
import p3.CouponCtaClickListener;
import p3.SurfaceListener;
import p3.TouchListener;
import p3.TouchState;

import qualarel.core.AdLoadParams;

import qualarel.support.ShakeUtil;
import qualarel.support.ViewUtils;

/** 广告视图抽象基类。 */
public abstract class BaseAdView extends ConstraintLayout
        implements AdTracker2.TrackerCallback, ShakeListener {

    // 进度处理
    public ProgressHandler progressHandler;
    /**
     * Playback position in milliseconds, refreshed from the player on every progress tick and
     * passed to the quartile reports.
     */
    public int currentPosition;
    /**
     * Read from the player in startPlayback; all quartile thresholds derive from it, and a value
     * of zero or less suppresses every milestone report.
     */
    public int videoDuration;
    /**
     * The four milestone flags make each quartile and completion report fire once per playback;
     * startPlayback clears all four so a restarted video reports again.
     */
    public boolean firstQuarterReported = false;
    public boolean midpointReported = false;
    public boolean thirdQuarterReported = false;
    public boolean completionReported = false;
    /**
     * Set only by destroy and never cleared, so once true the view stays inert for playback, ticks
     * and sensor input.
     */
    public boolean isDestroyed = false;
    /**
     * Set by onResourceReady; both startPlayback and resumeVideo require it before they touch the
     * player.
     */
    public boolean isResourceReady = false;
    /**
     * Must be true for startPlayback to start the player, and onResourceReady only calls
     * startPlayback when it is set.
     */
    public boolean playWhenReady = false;
    public TextureView textureView;
    public ImageView volumeButton;
    /**
     * Starts from params.isMute; the volume button toggles it, but only when a player exists at
     * the time of the tap.
     */
    public boolean muted;
    public float volume = 1.0f;
    public MediaPlayer mediaPlayer;
    /**
     * Receives reportFallbackUrls at each milestone; may be null, so every call is guarded.
     */
    public final AdDataModel eventListener;
    /**
     * Set through setOpen and returned by isShakeEnabled; while true, detaching from the window
     * does not destroy the view.
     */
    public boolean isOpened;
    /**
     * Cleared by pauseAd and set again by resumeAd; while false, startPlayback does not start the
     * player and sensor events are ignored.
     */
    public boolean resumeAllowed = true;
    /**
     * Records what produced the last click: USER_CLICK from an intercepted tap, USER_SHAKE from a
     * detected shake.
     */
    public LogParams.ClickScene clickScene = LogParams.ClickScene.USER_CLICK;
    // 模板广告和广告数据
    public TemplateAd templateAd;
    /**
     * Once true, further optimize and binding requests short-circuit and either open the ad
     * directly or report false to their listener.
     */
    public boolean isClickTriggered = false;
    /**
     * When true, dispatchTouchEvent detects clicks itself; setupClickListener sets it from its
     * intercept argument.
     */
    public boolean clickInterceptEnabled = false;
    /**
     * Holds the down position and the consumed flag; consumed stops a second click from the same
     * gesture and blocks startOptimize in intercept mode.
     */
    public final TouchState touchState = new TouchState();
    public boolean couponPending = false;
    /**
     * True only after CouponCardBinder.bind succeeded for the current coupon view; gates the guide
     * wave and the CTA click binding.
     */
    public boolean couponBound = false;
    public View couponView = null;
    /**
     * Cleared by destroy, which is why most methods re-check it for null before use.
     */
    public AdDataAccessor adData;

    /**
     * When present it owns the prepared player; destroy releases the tracker instead of releasing
     * the player directly.
     */
    public AdTracker2 adController;
    /**
     * Copied from params.isShakeButton; together with a SHAKE setting type it makes
     * isVisibleToUser true.
     */
    public final boolean shakeEnabled;
    /**
     * Per-axis acceleration limit compared against absolute sensor values; set by applyShakeConfig
     * or reset to 30.0 in resumeAd.
     */
    public double shakeThreshold;
    /**
     * Minimum gap in milliseconds between triggered shakes, and also the window in which
     * detectShake accepts a reversal.
     */
    public double shakeIntervalMs;
    /**
     * Largest allowed change in degrees on any axis between two consecutive gyroscope samples.
     */
    public int shakeAngleThreshold;
    /**
     * Zero means disarmed: the next qualifying shake only records the time, and only a later one
     * outside the interval can fire.
     */
    public long lastShakeTime;
    /**
     * Nanosecond timestamp of the previous gyroscope event; zero means no earlier sample, so no
     * angle is integrated yet.
     */
    public long lastGyroTimestamp;
    /**
     * Angles in radians integrated from gyroscope rates; resetGyroState does not clear them.
     */
    public float angleX = 0;
    public float angleY = 0;
    public float angleZ = 0;
    /**
     * Angles in degrees at the previous gyroscope sample; all zeros means no baseline, so the
     * first sample after a reset only records one.
     */
    public final float[] lastAngles = new float[3];
    /**
     * Last over-threshold accelerometer sample on each axis, used by detectShake to spot a change
     * of sign.
     */
    public final float[] shakeAccumulator = new float[3];
    /**
     * Time of the stored accumulator sample; a new sample that arrives after the interval clears
     * the accumulator first.
     */
    public long lastAccumulatorTime = 0;
    /**
     * Holds the most recent ClickOptimizer; each runClickOptimize or startOptimize call replaces
     * it, and pause, resume and destroy forward to it.
     */
    public ClickOptimizer clickOptimizeProxy;

    /**
     * initViews runs inside this constructor, so a subclass override runs before the subclass's
     * own field initializers; any values it stores in such fields can be overwritten by those
     * initializers.
     */
    public BaseAdView(
            Context context,
            AdLoadParams params,
            AdDataAccessor adData,
            AdDataModel eventListener,
            TemplateAd templateAd) {
        super(context);
        this.muted = params.isMute;
        this.shakeEnabled = params.isShakeButton;
        this.adData = adData;
        this.eventListener = eventListener;
        this.templateAd = templateAd;
        // muted, shakeEnabled, adData and templateAd are assigned before this call, so initViews
        // can read them.
        initViews();
    }

    // ---- 抽象接口 ----

    /** 初始化视图控件。 */
    public abstract void initViews();

    /** 绑定广告数据。 */
    public abstract void bindAdData();

    /**
     * Empty hook for subclasses to run after binding.
     */
    public void onBindComplete() {}

    /** 获取优化交互视图。 */
    public View getOptimizeInteractionView() {
        return null;
    }

    /**
     * Stops the guide animation before hiding the view, so the card does not keep animating while
     * gone; any failure is logged rather than thrown.
     */
    public static void hideCouponCard(View couponView) {
        if (couponView == null) return;
        try {
            ShakeUtil.stopGuideWave(couponView);
            couponView.setVisibility(View.GONE);
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView.hideCouponCard", e);
        }
    }

    /**
     * Called from recordTouch on a down event; optimizeAndCallback posts startOptimize with
     * dispatch true and uses syncTouchState as the result listener.
     */
    public final void tryOptimizeInteraction() {
        try {
            View ov = getOptimizeInteractionView();
            if (ov == null) return;
            optimizeAndCallback(ov, this::syncTouchState);
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Gets or lazily creates the GlobalShakeManager singleton, then removes this view from it.
     */
    public void unregisterShakeListener() {
        try {
            Context ctx = getContext();
            if (ctx == null) return;
            GlobalShakeManager mgr;
            // Locking on the class keeps two threads from each creating an instance during the
            // null check.
            synchronized (GlobalShakeManager.class) {
                if (GlobalShakeManager.instance == null) {
                    GlobalShakeManager.instance = new GlobalShakeManager(ctx);
                }
                mgr = GlobalShakeManager.instance;
            }
            if (mgr != null) mgr.removeListener(this);
        } catch (Throwable e) {
            ErrorLogger.logError(this.getClass().getSimpleName(), e);
        }
    }

    /**
     * Runs once per second through ProgressHandler; the next tick is queued before the milestone
     * checks, so the loop keeps going even when the duration is unknown.
     */
    public void onProgressTick() {
        if (!canPlayVideo() || progressHandler == null) return;
        try {
            currentPosition = mediaPlayer.getCurrentPosition();
            progressHandler.sendEmptyMessageDelayed(1, 1000);
            int duration = videoDuration;
            if (duration <= 0) return;
            // For a 20000 ms video the thresholds are 5000, 10000 and 15000, and completion fires
            // at 19000; for an 800 ms video the completion threshold is -200, so completion fires
            // on the first tick.
            int q1End = duration / 4;
            int halfEnd = duration / 2;
            int q3End = (duration * 3) / 4;
            int completionThreshold = duration - 1000;
            if (currentPosition >= q1End && !firstQuarterReported) {
                // The three quartile events and the completion event differ only in the fourth
                // argument passed to trackEvent.
                ErrorLogger.trackEvent(getContext(), 8, 4, 4, "");
                firstQuarterReported = true;
                if (eventListener != null) eventListener.reportFallbackUrls(currentPosition, 0);
            }
            if (currentPosition >= halfEnd && !midpointReported) {
                ErrorLogger.trackEvent(getContext(), 8, 4, 3, "");
                midpointReported = true;
                if (eventListener != null) eventListener.reportFallbackUrls(currentPosition, 0);
            }
            if (currentPosition >= q3End && !thirdQuarterReported) {
                ErrorLogger.trackEvent(getContext(), 8, 4, 5, "");
                thirdQuarterReported = true;
                if (eventListener != null) eventListener.reportFallbackUrls(currentPosition, 0);
            }
            if (videoDuration > 0
                    && currentPosition >= completionThreshold
                    && !completionReported) {
                ErrorLogger.trackEvent(getContext(), 8, 4, 2, "");
                completionReported = true;
                // Completion reports the full duration with a second argument of 1, while the
                // quartiles report the current position with 0.
                if (eventListener != null) eventListener.reportFallbackUrls(videoDuration, 1);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    public final void syncTouchState(boolean outcome) {
        boolean consumed = touchState.consumed;
    }

    /**
     * Holds the view only weakly, so queued tick messages do not keep it reachable; the
     * no-argument Handler constructor ties it to the looper of the thread that creates it, which
     * is the thread that runs initSurface.
     */
    public static class ProgressHandler extends Handler {
        public final WeakReference viewRef;

        public ProgressHandler(BaseAdView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                BaseAdView view = (BaseAdView) viewRef.get();
                if (view == null) return;
                // Only message 1 drives a tick, and a destroyed view stops the loop because
                // onProgressTick is not reached.
                if (msg.what == 1 && !view.isDestroyed) {
                    view.onProgressTick();
                }
                super.handleMessage(msg);
            } catch (Throwable e) {
                ErrorLogger.logError("BaseAdView", e);
            }
        }
    }

    // ---- SurfaceTextureListener ----
    public final void initSurface() {
        try {
            if (textureView == null) return;

            if (mediaPlayer == null && adController != null) {
                mediaPlayer = adController.released ? null : adController.player;
                if (mediaPlayer != null) {
                    // When playback completes, attachPlayer stores the player and pauses it.
                    mediaPlayer.setOnCompletionListener(this::attachPlayer);
                    if (muted) mediaPlayer.setVolume(0, 0);
                }
            }

            // A new handler replaces any earlier one on each call; startPlayback and
            // onProgressTick schedule their ticks through whichever is current.
            progressHandler = new ProgressHandler(this);

            if (volumeButton != null) {
                // The tap swaps the icon for the feeds or grey variant based on isFeedsScene, then
                // changes the player volume and flips muted only when a player exists.
                volumeButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (adData == null) return;
                                if (muted) {
                                    if (adData.isFeedsScene()) {
                                        volumeButton.setImageResource(
                                                com.zenvero.qualarel.R.drawable
                                                        .qualarel_feeds_volume_on);
                                    } else {
                                        volumeButton.setImageResource(
                                                com.zenvero.qualarel.R.drawable
                                                        .qualarel_volume_on_grey);
                                    }
                                    if (mediaPlayer != null) {
                                        mediaPlayer.setVolume(1, 1);
                                        muted = false;
                                    }
                                } else {
                                    if (adData.isFeedsScene()) {
                                        volumeButton.setImageResource(
                                                com.zenvero.qualarel.R.drawable
                                                        .qualarel_feeds_volume_off);
                                    } else {
                                        volumeButton.setImageResource(
                                                com.zenvero.qualarel.R.drawable
                                                        .qualarel_volume_off_grey);
                                    }
                                    if (mediaPlayer != null) {
                                        mediaPlayer.setVolume(0, 0);
                                        muted = true;
                                    }
                                }
                            }
                        });
            }

            // SurfaceListener receives the texture callbacks for this view.
            textureView.setSurfaceTextureListener(new SurfaceListener(this));
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    // ---- 触摸处理 ----
    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        // Interception only observes events: every path ends in super.dispatchTouchEvent, so child
        // views still receive the event.
        if (!clickInterceptEnabled || ev == null) {
            return super.dispatchTouchEvent(ev);
        }
        try {
            View touched = findTouchedView(this, ev.getX(), ev.getY());
            // A touch that lands on a child with its own click listener is left to that child, so
            // it is not counted twice as an ad click.
            boolean clickable = touched != null && touched != this && touched.hasOnClickListeners();
            if (clickable) {
                return super.dispatchTouchEvent(ev);
            }

            // getAction is compared without masking, so pointer events for extra fingers fall into
            // the default case and are ignored.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    handleTouchUp(ev);
                    break;
                case MotionEvent.ACTION_DOWN:
                    recordTouch(ev);
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * With a 1000 ms interval: the first call at T only arms and returns false, a call at T+500
     * returns false without moving the mark, and a call at T+1200 returns true and moves the mark
     * to T+1200.
     */
    public final boolean shouldTriggerShake() {
        long now = System.currentTimeMillis();
        if (lastShakeTime == 0) {
            lastShakeTime = now;
            return false;
        }
        if (now - lastShakeTime > shakeIntervalMs) {
            lastShakeTime = now;
            return true;
        }
        return false;
    }

    /**
     * Starts the player only when it is usable, requested and ready, and only while resumeAllowed
     * is set; the milestone flags, the first tick and the transform are handled either way.
     */
    public void startPlayback() {
        try {
            if (isDestroyed) return;

            if (canPlayVideo() && playWhenReady && isResourceReady) {
                // The duration is cached here because the quartile thresholds in onProgressTick
                // are derived from it.
                videoDuration = mediaPlayer.getDuration();
                if (resumeAllowed) {
                    try {
                        mediaPlayer.start();
                    } catch (IllegalStateException e) {
                        ErrorLogger.logError("BaseAdView", e);
                    }
                }
            }

            midpointReported = false;
            thirdQuarterReported = false;
            completionReported = false;
            firstQuarterReported = false;
            if (progressHandler != null && !isDestroyed) {
                // A zero delay queues the first tick for the next loop pass, and each tick then
                // reschedules itself every second.
                progressHandler.sendEmptyMessageDelayed(1, 0);
            }
            updateVideoTransform();
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Pauses only a playing player; a destroyed view or a missing player makes this a no-op.
     */
    public final void pausePlayback() {
        if (isDestroyed || mediaPlayer == null) return;
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * A null adController still counts as usable, so a player created without a tracker can play.
     */
    public final boolean canPlayVideo() {
        return !isDestroyed
                && mediaPlayer != null
                && (adController == null || !adController.released);
    }

    /**
     * Records readiness, starts playback if requested, logs a render event and notifies the
     * template once; the resourceReadyPending flag keeps repeated calls from notifying again.
     */
    @Override
    public void onResourceReady() {
        if (isDestroyed) return;
        this.isResourceReady = true;
        if (playWhenReady) {
            startPlayback();
        }

        if (templateAd == null) return;
        TemplateAd ta = templateAd;
        Activity activity = ta.activity;
        ErrorLogger.trackRenderEvent(
                ta.tracking.getRequestId(),
                6,
                2,
                1,
                0,
                activity);
        DebugLog2.debug("QUALAREL", "ad onResourceReady");
        if (!ta.resourceReadyPending) {
            ta.resourceReadyPending = true;
            ta.notifyResourceReady();
        }
    }

    /**
     * Fits the whole video inside the view and centres it. The first preScale undoes the texture's
     * stretch to the view, and the second applies the smaller of the two ratios. Example: a
     * 1080x1920 view and a 1920x1080 video give ratios 0.5625 and 1.78, so the scale is 0.5625,
     * the shown size is 1080x607.5, and the y offset is 656.25.
     */
    public final void updateVideoTransform() {
        try {
            if (textureView == null || mediaPlayer == null) {
                return;
            }

            Matrix matrix = new Matrix();
            int viewW = textureView.getWidth();
            int viewH = textureView.getHeight();
            int videoW = mediaPlayer.getVideoWidth();
            int videoH = mediaPlayer.getVideoHeight();

            // With any size still zero, such as before layout or before the video size is known,
            // no transform is applied.
            if (viewW > 0
                    && viewH > 0
                    && videoW > 0
                    && videoH > 0) {
                float aspectFit = (float) viewW / videoW;
                float aspectFill = (float) viewH / videoH;

                matrix.preScale((float) videoW / viewW, (float) videoH / viewH);

                if (aspectFit >= aspectFill) {
                    matrix.preScale(aspectFill, aspectFill);
                    float offsetX = (viewW - videoW * aspectFill) / 2.0f;
                    matrix.postTranslate(offsetX, 0);
                } else {
                    matrix.preScale(aspectFit, aspectFit);
                    float offsetY = (viewH - videoH * aspectFit) / 2.0f;
                    matrix.postTranslate(0, offsetY);
                }

                textureView.setTransform(matrix);
                textureView.postInvalidate();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    // ---- 摇一摇 ----
    @Override
    public final boolean isShakeEnabled() {
        return isOpened;
    }

    @Override
    public View getShakeVisibilityView() {
        return this;
    }

    /**
     * Returns true only when the ad's setting type equals SHAKE and the shake-button parameter was
     * set; this gates shake registration in setupClickListener, restartShake, pauseAd and
     * resumeAd.
     */
    @Override
    public final boolean isVisibleToUser() {
        return adData != null
                && adData.getSettingCrType() == AdsTemplate.ShakeType.SHAKE.getValue()
                && shakeEnabled;
    }

    /**
     * Entry point from GlobalShakeManager; destroyed views ignore readings.
     */
    @Override
    public final void onShake(SensorEvent event) {
        if (isDestroyed) return;
        try {
            handleSensorEvent(event);
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Filters events before any detection: the view must not be paused, this app's process must be
     * at foreground importance, and the view must be visible on screen; any exception in the
     * foreground lookup drops the event.
     */
    public final void handleSensorEvent(SensorEvent event) {
        try {
            if (event.sensor == null || !resumeAllowed) return;

            Context ctx = getContext();
            try {
                ActivityManager am =
                        (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am == null) return;
                String pkg = ctx.getPackageName();
                // 仅在本应用处于前台时响应
                boolean foreground = false;
                for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                    if (p != null
                            && pkg.equals(p.processName)
                            && p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        foreground = true;
                        break;
                    }
                }
                if (!foreground) return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            if (!ViewUtils.isVisibleOnScreen(this)) return;

            int sensorType = event.sensor.getType();
            double threshold = shakeThreshold;
            int angleLimit = shakeAngleThreshold;

            // Accelerometer values include gravity, about 9.8 on the downward axis at rest. With a
            // threshold of 30, a reading of (2, 35, 9.8) exceeds on y.
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                float[] values = event.values;
                if (values == null || values.length < 3) return;
                float x = values[0];
                float y = values[1];
                float z = values[2];
                boolean bothWays = false;
                if (adData != null) {
                    AdResponse2 response = adData.response;
                    if (response != null) {
                        try {
                            AdResponse2.Settings settings = AdDataUtil.getSettings(response);
                            bothWays = settings != null && settings.enableShakeBothWays;
                        } catch (Throwable e) {
                            ErrorLogger.logError("AdDataUtil.enableShakeBothWays", e);
                            bothWays = false;
                        }
                    }
                }
                // With enableShakeBothWays, a single spike is not enough: detectShake needs a
                // reversal on one axis.
                if (bothWays) {
                    detectShake(x, y, z);
                } else {
                    boolean exceeded =
                            Math.abs(x) > threshold
                                    || Math.abs(y) > threshold
                                    || Math.abs(z) > threshold;
                    // Unregistering before the click keeps the same shake from firing again; a
                    // pending optimizer action runs first, then the template receives the shake.
                    if (exceeded && shouldTriggerShake()) {
                        unregisterShakeListener();
                        isClickTriggered = true;
                        clickScene = LogParams.ClickScene.USER_SHAKE;
                        if (clickOptimizeProxy != null) {
                            try {
                                ClickOptimizer px = clickOptimizeProxy;
                                if (px != null && px.pending) {
                                    px.pending = false;
                                    px.runPending();
                                }
                            } catch (Throwable e) {
                                ErrorLogger.logError("ClickOptimizeProxy", e);
                            }
                        }
                        if (templateAd != null) {
                            templateAd.onSensorChanged();
                        }
                    }
                }
            } else if (sensorType == Sensor.TYPE_GYROSCOPE) {
                float[] values = event.values;
                if (values == null || values.length < 3) return;
                if (0L != lastGyroTimestamp) {
                    // Sensor timestamps are in nanoseconds, so 1e-9 converts the step to seconds;
                    // with a 20 ms step and 3 rad/s the angle grows by 0.06 rad, about 3.4
                    // degrees.
                    float dt = (event.timestamp - lastGyroTimestamp) * 1.0E-9f;
                    angleX += values[0] * dt;
                    angleY += values[1] * dt;
                    angleZ += values[2] * dt;
                    float degX = (float) Math.toDegrees(angleX);
                    float degY = (float) Math.toDegrees(angleY);
                    float degZ = (float) Math.toDegrees(angleZ);
                    // The comparison is between consecutive samples, so with a 60-degree limit and
                    // a 20 ms step the rate must exceed about 52 rad/s on one axis.
                    if (lastAngles[0]
                                    != 0.0f
                            || lastAngles[1]
                                    != 0.0f
                            || lastAngles[2]
                                    != 0.0f) {
                        boolean exceeded =
                                Math.abs(degX - lastAngles[0]) > angleLimit
                                        || Math.abs(degY - lastAngles[1]) > angleLimit
                                        || Math.abs(degZ - lastAngles[2]) > angleLimit;
                        if (exceeded && shouldTriggerShake()) {
                            unregisterShakeListener();
                            isClickTriggered = true;
                            clickScene = LogParams.ClickScene.USER_SHAKE;
                            if (clickOptimizeProxy != null) {
                                try {
                                    ClickOptimizer px = clickOptimizeProxy;
                                    if (px != null && px.pending) {
                                        px.pending = false;
                                        px.runPending();
                                    }
                                } catch (Throwable e) {
                                    ErrorLogger.logError("ClickOptimizeProxy", e);
                                }
                            }
                            if (templateAd != null) {
                                templateAd.onSensorChanged();
                            }
                        }
                    }
                    lastAngles[0] = degX;
                    lastAngles[1] = degY;
                    lastAngles[2] = degZ;
                }
                // Recorded for gyroscope events only, so the next dt spans from the previous one.
                lastGyroTimestamp = event.timestamp;
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Used as the completion listener: it keeps the finished player and pauses it; null players
     * and destroyed views are ignored.
     */
    public void attachPlayer(MediaPlayer player) {
        if (isDestroyed || player == null) return;
        try {
            mediaPlayer = player;
            player.pause();
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * On reattach the template is pointed at this view again, unless the view was destroyed.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (isDestroyed) return;
            if (templateAd != null) {
                templateAd.rebindFromView(this);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Always stops shake listening; outside the feeds scene a detach also destroys the view unless
     * it is already destroyed or opened.
     */
    @Override
    public final void onDetachedFromWindow() {
        try {
            unregisterShakeListener();
            super.onDetachedFromWindow();
            AdDataAccessor ad = adData;
            if (ad != null && !ad.isFeedsScene() && !isDestroyed && !isOpened) {
                destroy();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * If a click already happened, it only opens the ad when asked. Otherwise it builds a
     * ClickOptimizer whose ready callback opens the ad when shouldOpen is set, and starts it.
     */
    public final void runClickOptimize(final boolean shouldOpen, final View view) {
        if (isClickTriggered) {
            if (shouldOpen && templateAd != null) {
                templateAd.onClick();
            }
            return;
        }
        if (isDestroyed) return;
        if (adData == null || view == null) return;
        boolean selfRendered = isSelfRendered();
        boolean visible = isVisibleToUser();
        Runnable whenReady = () -> {
            if (shouldOpen && templateAd != null) {
                templateAd.onClick();
            }
        };
        this.clickOptimizeProxy =
                ClickOptimizer.create(
                        BaseAdView.this,
                        adData,
                        selfRendered,
                        visible,
                        view,
                        new ClickOptimizeListener(
                                new AdViewClickCallback(BaseAdView.this),
                                whenReady,
                                null,
                                false,
                                shouldOpen,
                                true,
                                false));
        if (clickOptimizeProxy != null) clickOptimizeProxy.start(shouldOpen);
    }

    /**
     * After a click has triggered, this opens the ad immediately; otherwise binding is posted with
     * shouldOpen true.
     */
    public final void bindClickTarget(View view) {
        if (isClickTriggered) {
            if (templateAd != null) {
                templateAd.onClick();
            }
        } else {
            postInteractionBinding(true, view);
        }
    }

    /**
     * Reports false to the listener when a click already happened, when the intercepted touch was
     * consumed, or when the view is destroyed or missing data; otherwise it builds and starts an
     * optimizer that receives the listener.
     */
    public final void startOptimize(OptimizeResultListener listener, View view, boolean dispatch) {
        if (isClickTriggered) {
            if (listener != null) listener.onResult(false);
            return;
        }
        if (clickInterceptEnabled && touchState.consumed) {
            if (listener != null) listener.onResult(false);
            return;
        }
        if (isDestroyed || adData == null || view == null) {
            if (listener != null) listener.onResult(false);
            return;
        }

        boolean selfRendered = isSelfRendered();
        boolean visible = isVisibleToUser();
        this.clickOptimizeProxy =
                ClickOptimizer.create(
                        this,
                        adData,
                        selfRendered,
                        visible,
                        view,
                        new ClickOptimizeListener(
                                new AdViewClickCallback(this), null, listener, clickInterceptEnabled, dispatch, false, false));
        if (clickOptimizeProxy != null) clickOptimizeProxy.start(dispatch);
    }

    /**
     * True when the ad's click region value is 1; passed to the optimizer.
     */
    public final boolean isSelfRendered() {
        return adData != null
                && adData.getClickRegion() == 1;
    }

    /**
     * Binds in non-intercept mode, so the given view gets click and touch listeners.
     */
    public void setInterActionListener(final View view) {
        setupClickListener(false, view);
    }

    /**
     * couponBound is cleared first so a failed rebind never leaves the flag from an earlier card.
     * The card is made non-clickable and non-focusable, then hidden when the view is destroyed,
     * data is missing, the render type is SELF, there is no coupon, there is no style, or binding
     * fails.
     */
    public final void bindCouponCard(View couponView, CouponCardStyle style) {
        couponBound = false;
        this.couponView = couponView;
        if (couponView == null) return;
        try {
            couponView.setClickable(false);
            couponView.setFocusable(false);
            if (isDestroyed
                    || adData == null
                    || adData.getDrawType() == AdsTemplate.RenderType.SELF.value
                    || !adData.hasCouponInfo()
                    || style == null) {
                hideCouponCard(couponView);
                return;
            }
            boolean ok = CouponCardBinder.bind(couponView, adData, style);
            if (!ok) {
                hideCouponCard(couponView);
                return;
            }
            couponBound = true;
            // The guide wave starts only after a successful bind.
            showCouponGuide();
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView.bindCouponCard", e);
            hideCouponCard(couponView);
        }
    }

    /**
     * When the settings' hideIcon equals 1, each of the four known logo drawables is swapped for
     * its no-icon variant; any other drawRes, or hideIcon other than 1, is shown unchanged.
     */
    public final void applyHideIconLogo(ImageView logoView, int drawRes) {
        if (logoView == null) return;
        try {
            AdDataAccessor dataNow = adData;
            int hide = 0;
            if (dataNow != null) {
                AdResponse2 response = dataNow.response;
                if (response != null) {
                    try {
                        AdResponse2.Settings settings = AdDataUtil.getSettings(response);
                        hide = settings != null ? settings.hideIcon : 0;
                    } catch (Throwable e) {
                        ErrorLogger.logError("AdDataUtil.getHideIcon", e);
                        hide = 0;
                    }
                }
            }
            int resId = drawRes;
            if (hide == 1) {
                if (drawRes == com.zenvero.qualarel.R.drawable.qualarel_ads_logo_light) {
                    resId = com.zenvero.qualarel.R.drawable.qualarel_no_icon_ads_logo_light;
                } else if (drawRes == com.zenvero.qualarel.R.drawable.qualarel_ads_logo_light_small) {
                    resId = com.zenvero.qualarel.R.drawable.qualarel_no_icon_ads_logo_light_small;
                } else if (drawRes == com.zenvero.qualarel.R.drawable.qualarel_ads_logo_deep_big) {
                    resId = com.zenvero.qualarel.R.drawable.qualarel_no_icon_ads_logo_deep_big;
                } else if (drawRes == com.zenvero.qualarel.R.drawable.qualarel_ads_logo_deep_small) {
                    resId = com.zenvero.qualarel.R.drawable.qualarel_no_icon_ads_logo_deep_small;
                }
            }
            logoView.setAdjustViewBounds(true);
            logoView.setImageResource(resId);
            logoView.requestLayout();
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView.applyHideIconAdsLogo", e);
        }
    }

    /**
     * Animates the coupon card only after a successful bind.
     */
    public final void showCouponGuide() {
        if (!couponBound || couponView == null) return;
        try {
            ShakeUtil.startGuideWave(couponView);
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView.showCouponGuideWaveIfNeeded", e);
        }
    }

    // ---- 公共访问器 ----
    public String getLogoTitle() {
        return adData != null ? adData.getLogoTitle() : "";
    }

    public String getLogoImageUrl() {
        return adData != null ? adData.getLogoImageUrl() : "";
    }

    /**
     * Video ads use the video countdown and image ads the image countdown, with defaults of 30 and
     * 15 when settings or the response are missing or the value is 0 or less. Example:
     * rewardCountdownVideo of -1 becomes 30. A failure to read settings yields 0.0, and NaN passes
     * the check at 816 or 832 and is turned into 0.0 on return.
     */
    public double getRewardCountDownTime() {
        double defaultValue = 15.0;
        try {
            if (adData == null) return defaultValue;
            if (adData.hasVideo()) {
                AdResponse2 response = this.adData.response;
                double value;
                if (response != null) {
                    try {
                        AdResponse2.Settings settings = AdDataUtil.getSettings(response);
                        value = settings != null ? settings.rewardCountdownVideo : 30.0;
                        if (value <= 0.0) value = 30.0;
                    } catch (Throwable e) {
                        ErrorLogger.logError("AdDataUtil.getRewardCountdownVideo", e);
                        value = 0.0;
                    }
                } else {
                    value = 30.0;
                }
                return !Double.isNaN(value) ? value : 0.0;
            }
            AdResponse2 response = this.adData.response;
            double value;
            if (response != null) {
                try {
                    AdResponse2.Settings settings = AdDataUtil.getSettings(response);
                    value = settings != null ? settings.rewardCountdownImage : 0.0;
                    if (value <= 0.0) value = 15.0;
                } catch (Throwable e) {
                    ErrorLogger.logError("AdDataUtil.getRewardCountdownImage", e);
                    value = 0.0;
                }
            } else {
                value = 15.0;
            }
            return !Double.isNaN(value) ? value : 0.0;
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
            return defaultValue;
        }
    }

    public void setOpen(boolean open) {
        this.isOpened = open;
    }

    /**
     * Registers for shakes only when the shake mode is on.
     */
    public void restartShake() {
        if (isVisibleToUser()) {
            registerShakeListener();
        }
    }

    /**
     * Blocks playback starts and sensor handling, stops shake listening, and pauses the optimizer.
     */
    public void pauseAd() {
        DebugLog2.log("pauseAd");
        try {
            resumeAllowed = false;
            if (isVisibleToUser()) {
                unregisterShakeListener();
            }

            if (clickOptimizeProxy != null) {
                clickOptimizeProxy.pause();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Allows playback and sensor handling again. If the settings ask for it, it resets sensitivity
     * to 30 for acceleration, 1000 ms for the interval and 60 degrees, clears the gyroscope
     * baseline and disarms the trigger timer; it then re-registers for shakes and resumes the
     * optimizer.
     */
    public void resumeAd() {
        try {
            resumeAllowed = true;
            if (!isDestroyed && adData != null) {
                AdResponse2 response = adData.response;
                boolean resetAfterResponse;
                if (response != null) {
                    try {
                        AdResponse2.Settings settings = AdDataUtil.getSettings(response);
                        resetAfterResponse = settings != null && settings.resetSensitivityAfterResponse;
                    } catch (Throwable e) {
                        ErrorLogger.logError("AdDataUtil.isResetSensitivityAfterResponse", e);
                        resetAfterResponse = false;
                    }
                } else {
                    resetAfterResponse = false;
                }
                if (resetAfterResponse) {
                    try {
                        shakeThreshold = 30.0;
                        shakeIntervalMs = 1000.0;
                        shakeAngleThreshold = 60;
                        try {
                            lastShakeTime = 0L;
                            lastAngles[0] = 0.0f;
                            lastAngles[1] = 0.0f;
                            lastAngles[2] = 0.0f;
                            resetGyroState();
                        } catch (Throwable e) {
                            ErrorLogger.logError("BaseAdView", e);
                        }
                    } catch (Throwable e) {
                        ErrorLogger.logError("BaseAdView", e);
                    }
                }
            }

            if (isVisibleToUser()) {
                unregisterShakeListener();
                // registerShakeListener, reached through restartShake, also unregisters first and
                // clears the detection state.
                restartShake();
            }

            if (clickOptimizeProxy != null) {
                clickOptimizeProxy.resume();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Restarts a paused player once resources are ready; it does nothing while the player is
     * playing.
     */
    public void resumeVideo() {
        if (!canPlayVideo() || !isResourceReady) return;
        try {
            if (!mediaPlayer.isPlaying()) mediaPlayer.start();
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * The flags are set first so callbacks already in flight bail out on isDestroyed. The surface
     * is detached before release, and the player is released directly only when no tracker owns
     * it; otherwise releasing the tracker is left to handle it.
     */
    public void destroy() {
        isDestroyed = true;
        isOpened = false;
        try {
            unregisterShakeListener();
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler = null;
            }
            MediaPlayer localPlayer = mediaPlayer;
            mediaPlayer = null;
            if (localPlayer != null) {
                try {
                    localPlayer.setSurface(null);
                } catch (Throwable ignored) {
                }
            }
            if (adController == null && localPlayer != null) {
                try {
                    localPlayer.release();
                } catch (Throwable e) {
                    ErrorLogger.logError("BaseAdView", e);
                }
            }
            if (adController != null) {
                adController.release();
                adController = null;
            }
            if (clickOptimizeProxy != null) {
                clickOptimizeProxy.destroy();
                clickOptimizeProxy = null;
            }
            if (couponView != null) {
                ShakeUtil.stopGuideWave(couponView);
            }
            templateAd = null;
            adData = null;
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Takes one of three paths. With a tracker and data, it reuses the tracker's player or creates
     * one for a video URL, then either posts onResourceReady when everything is cached or
     * registers as the tracker's callback. Without a tracker, it creates an AdTracker2 and loads
     * it.
     */
    public final void loadAdResources() {
        if (adController != null) {
            AdDataAccessor data = this.adData;
            if (data != null) {
                if (data.hasVideo()) {
                    AdTracker2 controller = adController;
                    MediaPlayer player = controller.released ? null : controller.player;
                    if (player != null) {
                        mediaPlayer = player;
                        // Preparation is reported to the tracker, which acts as the prepared
                        // listener.
                        player.setOnPreparedListener(adController);
                        mediaPlayer.setOnCompletionListener(this::attachPlayer);
                        if (muted) mediaPlayer.setVolume(0, 0);
                    } else {
                        try {
                            AdDataAccessor current = this.adData;
                            if (current != null && !TextUtils.isEmpty(current.getVideoUrl())) {
                                // A player created here is prepared asynchronously; its onPrepared
                                // also goes to the tracker when one exists.
                                MediaPlayer newPlayer = mediaPlayer = new MediaPlayer();
                                if (adController != null) {
                                    newPlayer.setOnPreparedListener(adController);
                                }
                                mediaPlayer.setOnCompletionListener(new CompletionListener(this));
                                if (muted) mediaPlayer.setVolume(0, 0);
                                mediaPlayer.setDataSource(this.adData.getVideoUrl());
                                mediaPlayer.prepareAsync();
                            }
                        } catch (Throwable e) {
                            ErrorLogger.logError("BaseAdView", e);
                        }
                    }
                }
                // 资源已缓存时直接回调就绪
                AdTracker2 tracker = adController;
                AdDataAccessor currentData = this.adData;
                boolean cached = false;
                // Video counts as cached when it is prepared and its key is empty or present in
                // the cache; an image counts when its key is present; an ad with neither counts as
                // cached at once. Outside the feeds scene, a non-empty icon key must also be
                // cached.
                if (!tracker.released && currentData != null && tracker.cache != null) {
                    try {
                        boolean ready;
                        if (currentData.hasVideo()) {
                            boolean videoCached = TextUtils.isEmpty(tracker.videoKey)
                                    || tracker.cache.containsKey(tracker.videoKey);
                            ready = tracker.videoPrepared && videoCached;
                            if (!TextUtils.isEmpty(tracker.iconKey) && !currentData.isFeedsScene()) {
                                cached = ready && tracker.cache.containsKey(tracker.iconKey);
                            } else {
                                cached = ready;
                            }
                        } else if (!currentData.hasImage()) {
                            cached = true;
                        } else {
                            ready = tracker.cache.containsKey(tracker.imageKey);
                            if (!TextUtils.isEmpty(tracker.iconKey) && !currentData.isFeedsScene()) {
                                cached = ready && tracker.cache.containsKey(tracker.iconKey);
                            } else {
                                cached = ready;
                            }
                        }
                    } catch (Throwable e) {
                        ErrorLogger.logError("AdDataCache", e);
                    }
                }
                if (cached) {
                    // Posting delivers readiness on the view's thread after this call returns, and
                    // it is dropped if the view was destroyed in between.
                    post(() -> {
                        if (!isDestroyed) {
                            onResourceReady();
                        }
                    });
                    return;
                }
                AdTracker2 pending = adController;
                if (pending.released) return;
                pending.callback = this;
                // If the tracker finished loading before this view registered, the callback is
                // fired now, so readiness is not missed.
                if (pending.loaded) {
                    pending.notifyCallback();
                }
                return;
            }
        }
        // This branch also runs when a tracker exists but adData is null, and then does nothing.
        if (this.adData != null && getContext() != null) {
            AdTracker2 tracker = new AdTracker2(getContext(), this.adData, this);
            adController = tracker;
            if (!tracker.released) {
                // The mute state is copied before load so the tracker's player starts muted when
                // needed.
                tracker.muted = muted;
            }
            adController.load();
        }
    }

    /**
     * Before any click, optimization is posted to run later; after one, the listener gets false at
     * once.
     */
    public final void optimizeAndCallback(View view, OptimizeResultListener listener) {
        if (!isClickTriggered) {
            post(() -> startOptimize(listener, view, true));
            return;
        }
        if (listener != null) {
            listener.onResult(false);
        }
    }

    /**
     * The coordinates are relative to the given view. Children are searched from the top of the
     * drawing order, each in its own space shifted by getLeft and getTop only. Example: a child at
     * left 100, top 50 receives (x-100, y-50). If no child is hit, the view itself is returned
     * even when it is not clickable.
     */
    public static View findTouchedView(View view, float x, float y) {
        try {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (x < 0.0f || y < 0.0f || x >= view.getWidth() || y >= view.getHeight()) {
                return null;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // 从最上层的子视图开始查找
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        View hit = findTouchedView(child, x - child.getLeft(), y - child.getTop());
                        if (hit != null) {
                            return hit;
                        }
                    }
                }
            }
            return view;
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
            return null;
        }
    }

    /**
     * Removes any earlier registration and clears the accumulator, the angle baseline and the
     * trigger timer before adding this view, so stale readings from an earlier session cannot fire
     * immediately.
     */
    public void registerShakeListener() {
        try {
            unregisterShakeListener();
            resetGyroState();
            lastAngles[0] = 0.0f;
            lastAngles[1] = 0.0f;
            lastAngles[2] = 0.0f;
            lastShakeTime = 0L;
            Context ctx = getContext();
            if (ctx == null) return;
            GlobalShakeManager mgr;
            synchronized (GlobalShakeManager.class) {
                if (GlobalShakeManager.instance == null) {
                    GlobalShakeManager.instance = new GlobalShakeManager(ctx);
                }
                mgr = GlobalShakeManager.instance;
            }
            if (mgr != null) mgr.addListener(this);
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * Before any click, runClickOptimize is posted; after one, the ad opens directly if shouldOpen
     * is set.
     */
    public final void postInteractionBinding(final boolean shouldOpen, final View view) {
        if (!isClickTriggered) {
            post(() -> runClickOptimize(shouldOpen, view));
            return;
        }
        if (shouldOpen && templateAd != null) {
            templateAd.onClick();
        }
    }

    /**
     * Clears only the accelerometer reversal state used by detectShake; the integrated gyroscope
     * angles and the gyroscope timestamp stay as they are.
     */
    public final void resetGyroState() {
        shakeAccumulator[0] = 0.0f;
        shakeAccumulator[1] = 0.0f;
        shakeAccumulator[2] = 0.0f;
        lastAccumulatorTime = 0L;
    }

    /**
     * Stores the down point in touchState and copies it to the template as integers; before any
     * click, it may also start interaction optimization.
     */
    public final void recordTouch(MotionEvent event) {
        try {
            touchState.recordDown(event.getX(), event.getY());
            TemplateAd ad = templateAd;
            if (ad != null) {
                ad.downX = (int) touchState.downX;
                ad.downY = (int) touchState.downY;
            }
            if (!isClickTriggered && ClickOptimizer.shouldOptimize(adData)) {
                tryOptimizeInteraction();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * A consumed gesture is ignored. If TouchState.isClick rejects the up point, only the up
     * coordinates are recorded; otherwise the gesture is marked consumed and the template handles
     * a USER_CLICK.
     */
    public final void handleTouchUp(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            TouchState state = touchState;
            if (state.consumed) return;
            if (!state.isClick(getContext(), x, y)) {
                TemplateAd missedAd = templateAd;
                if (missedAd != null) {
                    missedAd.upX = (int) x;
                    missedAd.upY = (int) y;
                }
                return;
            }
            TemplateAd ad = templateAd;
            if (ad != null) {
                ad.upX = (int) x;
                ad.upY = (int) y;
            }
            try {
                if (touchState.consumed || ad == null) return;
                touchState.consumed = true;
                isClickTriggered = true;
                clickScene = LogParams.ClickScene.USER_CLICK;
                templateAd.handleUserClick();
            } catch (Throwable e) {
                ErrorLogger.logError("BaseAdView", e);
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /** 双向摇动检测：同一轴在间隔内出现方向相反的超阈值加速度时触发。 */
    public final void detectShake(float x, float y, float z) {
        try {
            double threshold = shakeThreshold;
            long now = System.currentTimeMillis();
            boolean overX = Math.abs(x) > threshold;
            boolean overY = Math.abs(y) > threshold;
            boolean overZ = Math.abs(z) > threshold;
            if (overX || overY || overZ) {
                if (now - lastAccumulatorTime > shakeIntervalMs) {
                    resetGyroState();
                }
                boolean reverseX = overX && Math.abs(shakeAccumulator[0]) > threshold && shakeAccumulator[0] * x < 0.0f;
                boolean reverseY = overY && Math.abs(shakeAccumulator[1]) > threshold && shakeAccumulator[1] * y < 0.0f;
                boolean reverseZ = overZ && Math.abs(shakeAccumulator[2]) > threshold && shakeAccumulator[2] * z < 0.0f;
                if (!reverseX && !reverseY && !reverseZ) {
                    // All three axes are stored, but a later reversal on an axis counts only if
                    // that axis's stored value was itself over the threshold.
                    shakeAccumulator[0] = x;
                    shakeAccumulator[1] = y;
                    shakeAccumulator[2] = z;
                    lastAccumulatorTime = now;
                    return;
                }
                if (shouldTriggerShake()) {
                    unregisterShakeListener();
                    isClickTriggered = true;
                    clickScene = LogParams.ClickScene.USER_SHAKE;
                    if (clickOptimizeProxy != null) {
                        try {
                            ClickOptimizer px = clickOptimizeProxy;
                            if (px != null && px.pending) {
                                px.pending = false;
                                px.runPending();
                            }
                        } catch (Throwable e) {
                            ErrorLogger.logError("ClickOptimizeProxy", e);
                        }
                    }
                    if (templateAd != null) {
                        templateAd.onSensorChanged();
                    }
                }
                // Cleared after any reversal, fired or not, so the next shake starts from a fresh
                // sample.
                resetGyroState();
            }
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    /**
     * In shake mode it applies the ad's shake config and registers for shakes. In intercept mode
     * the view's click listener is removed and taps are caught in dispatchTouchEvent; otherwise
     * click and touch listeners are attached to the view.
     */
    public final void setupClickListener(boolean intercept, View view) {
        if (view == null) return;
        if (isVisibleToUser()) {
            try {
                applyShakeConfig(ClickOptimizeConfig.fromAdData(adData));
            } catch (Throwable e) {
                ErrorLogger.logError("BaseAdView", e);
            }
            registerShakeListener();
        }
        if (intercept) {
            clickInterceptEnabled = true;
            view.setOnClickListener(null);
        } else {
            clickInterceptEnabled = false;
            view.setOnClickListener(new ClickListener(this));
            try {
                view.setOnTouchListener(new TouchListener(this));
            } catch (Throwable e) {
                ErrorLogger.logError("BaseAdView", e);
            }
        }
    }

    /**
     * Only a successfully bound coupon gets a CTA handler; this makes the view clickable,
     * reversing what bindCouponCard set.
     */
    public final void bindCouponCtaClick(View view) {
        if (!couponBound || view == null) return;
        try {
            view.setClickable(true);
            view.setFocusable(true);
            view.setOnClickListener(new CouponCtaClickListener(this));
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView.bindCouponCtaClick", e);
        }
    }

    /**
     * A null config throws inside the try and is only logged, so the previous thresholds stay in
     * place.
     */
    public final void applyShakeConfig(ClickOptimizeConfig config) {
        try {
            shakeThreshold = config.shakeThreshold;
            shakeIntervalMs = config.shakeInterval;
            shakeAngleThreshold = config.angleThreshold;
        } catch (Throwable e) {
            ErrorLogger.logError("BaseAdView", e);
        }
    }

    // ---- 内部回调接口 ----

    /** 点击优化结果回调。 */
    public interface OptimizeResultListener {
        void onResult(boolean success);
    }
}
