/*
 * A FrameLayout video player that stacks, from bottom to top, an optional blur background, a
 * Surface or Texture render view, a last-frame image and a control overlay, and keeps them ordered
 * whenever the render view is replaced. Playback commands are not run directly. They are wrapped
 * in tasks (start, pause, mute, data source, release) and enqueued on a PlayerController, which is
 * also the render view's surface listener. Shared flags (prepared, released, completed,
 * businessPaused, activityVisible, adVisible, autoPlayPending, startRequested) decide whether
 * start, auto-play or resume may run. Activity and ad visibility changes pause, resume or retry
 * auto-play through these flags. release tears everything down once and unregisters the player
 * from VideoPlayerLifecycleManager.
 */
package com.valnolix.ads.common.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valnolix.ads.common.log.AdLog;
import com.valnolix.ads.common.utils.DensityUtils;
import com.valnolix.ads.common.utils.ImageLoader;
import com.valnolix.ads.common.utils.StringUtils;
import com.valnolix.ads.common.utils.TaskExecutors;
import com.valnolix.ads.common.video.cache.VideoCacheManager;
import com.valnolix.ads.core.ValnoLixAssets;
import com.valnolix.ads.core.nativead.NativeVideoListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/** SDK 内置视频播放器，负责渲染层、控制层与外部回调的统一管理。 */
public final class VideoPlayerView extends FrameLayout implements VideoPlayerTarget {

    /**
     * The active render view, the same object as surfaceView or textureView. It is created by
     * setRenderType and is null before the first call and after release.
     */
    public View renderView;
    public SurfaceRenderView surfaceView;
    public TextureRenderView textureView;

    /**
     * Topmost child. Every use checks it for null because release removes and clears it.
     */
    public VideoControlOverlay controlView;

    /** 模糊背景图层（放在渲染层之下），用于首帧出现前的过渡 */
    public android.widget.ImageView blurFrameView;
    /** 追踪模糊任务是否已提交，避免重复处理 */
    public boolean blurScheduled = false;

    public PlayerController controller;
    public VideoPlaybackCallback playerListener;
    public NativeVideoListener nativeVideoListener;

    /**
     * Bound to the main looper, so progressUpdater always runs on the UI thread.
     */
    public Handler handler;
    public ProgressUpdater progressUpdater;
    /**
     * Despite its name, this holds the last URL passed to setCoverUrl, starting empty. setCoverUrl
     * uses it to skip reloading the same cover, and showBlurredFirstFrame reads it as a guard.
     */
    public String dataSource = "";
    public int videoWidth = 0;
    public int videoHeight = 0;

    /**
     * Set only when onActivityInvisible pauses a playing controller. onActivityVisible restarts
     * playback only if this is set, so a player the user had paused stays paused.
     * setBusinessPaused(true) clears it.
     */
    public boolean pausedByActivity = false;
    public boolean activityVisible = true;
    /**
     * Posted 2000 ms after onPlay. It is removed by release and by setDataSource so it cannot fire
     * on stale state.
     */
    public final HideControlsTask hideControlsTask = new HideControlsTask(this);

    public boolean looping;
    public boolean muted;

    /**
     * Checked by onPause, onPlay, pause, start, tryAutoPlay and shouldResumeOnSurfaceReady;
     * nothing in this class sets it to true.
     */
    public boolean prepared = false;
    public boolean released = false;
    /**
     * Cleared by start once a controller exists. While set, visibility changes show or capture the
     * last frame instead of resuming.
     */
    public boolean completed = false;
    public long currentPosition = 0;
    public long duration = 0;

    /**
     * Read only by showBlurredFirstFrame in this class.
     */
    public boolean manuallyStarted = false;
    /**
     * Set by start and never cleared here. shouldResumeOnSurfaceReady requires it, so a player
     * that was never started is not resumed automatically.
     */
    public boolean startRequested = false;
    public boolean adVisible = true;
    /**
     * Set by tryAutoPlay when a condition blocks playback. It is retried from setAdVisible(true),
     * setBusinessPaused(false), onActivityVisible and applyConfig.
     */
    public boolean autoPlayPending = false;

    /**
     * When set, start and onPlay mark the overlay's frame as not yet rendered.
     */
    public boolean resetFrameOnStart = false;

    /**
     * Never null: the constructor substitutes a default VideoConfig.
     */
    public final VideoConfig config;

    /** 业务层主动请求暂停，不随 Activity/Surface 生命周期自动恢复 */
    public boolean businessPaused = false;

    /**
     * Only stored by setReleaseOnActivityDestroy; nothing in this class reads it.
     */
    public boolean releaseOnActivityDestroy = false;

    /** 最后一帧缓存，用于视频播放完成或 Surface 销毁后降级展示；与 lastFrameView 配合使用 */
    public Bitmap lastFrameBitmap;
    public android.widget.ImageView lastFrameView;

    /**
     * A null config falls back to a default VideoConfig, which later methods depend on because
     * they read config without null checks.
     */
    public VideoPlayerView(Context context, String dataSource, VideoConfig config) {
        super(context);
        this.config = (config != null) ? config : new VideoConfig();
        initView();
    }

    /**
     * Child order is set here: the blur view is inserted at index 0, then the control overlay is
     * added, then the last-frame view. No render view exists until setRenderType runs.
     */
    public final void initView() {
        AdLog.info("ValnoLixVideoPlayer", "init");
        handler = new Handler(Looper.getMainLooper());
        progressUpdater = new ProgressUpdater(this);

        // 创建并添加模糊背景图层（仅 blurEnabled 为 true 时启用）
        if (config != null && config.blurEnabled) {
            blurFrameView = new android.widget.ImageView(getContext());
            blurFrameView.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
            LayoutParams blurLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            addView(blurFrameView, 0, blurLp);   // 插入到最底层（索引0）
        }

        // During construction controller is still null, so the old controller is released only if
        // initView runs again.
        if (controller != null) {
            controller.enqueue(new ReleasePlayerTask(controller));
        }
        controller = new PlayerController(this);

        controlView = new VideoControlOverlay(getContext());
        // The overlay's listener wraps this player, which is how overlay controls reach playback.
        controlView.setOnControlListener(new SdkConfig(this));
        LayoutParams controlLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(controlView, controlLp);
        updateControlState();

        lastFrameView = new android.widget.ImageView(getContext());
        android.widget.ImageView.ScaleType scaleType;
        // Maps config.scaleType to an ImageView scale: 0 FIT_XY, 2 CENTER_CROP, 3 CENTER, 4
        // FIT_START, 5 FIT_END, and 1 or any other value FIT_CENTER. For example, 7 gives
        // FIT_CENTER. setScaleType and showLastFrameFallback repeat the same mapping.
        int videoScaleType = (config != null) ? config.scaleType : 1;
        switch (videoScaleType) {
            case 0:
                scaleType = android.widget.ImageView.ScaleType.FIT_XY;
                break;
            case 2:
                scaleType = android.widget.ImageView.ScaleType.CENTER_CROP;
                break;
            case 3:
                scaleType = android.widget.ImageView.ScaleType.CENTER;
                break;
            case 4:
                scaleType = android.widget.ImageView.ScaleType.FIT_START;
                break;
            case 5:
                scaleType = android.widget.ImageView.ScaleType.FIT_END;
                break;
            default:
                scaleType = android.widget.ImageView.ScaleType.FIT_CENTER;
                break;
        }
        lastFrameView.setScaleType(scaleType);
        // Hidden until showLastFrameFallback puts a captured frame or cover in it.
        lastFrameView.setVisibility(GONE);
        LayoutParams lastFrameLp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(lastFrameView, lastFrameLp);
    }

    /**
     * True only while a controller exists and reports playing. This drives the play-button state
     * in updateControlState.
     */
    public final boolean isControllerReady() {
        return controller != null && controller.playing;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public long getDuration() {
        return duration;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Needs the view to be attached to a parent ViewGroup; with no parent the call dereferences
     * null.
     */
    public Context getAttachActivity() {
        return ((ViewGroup) getParent()).getContext();
    }

    public int getRenderType() {
        return config.renderType;
    }

    public VideoConfig getConfig() {
        return config;
    }

    /**
     * Ignored once released, after completion or before preparation. Otherwise it tells the native
     * listener about the pause and refreshes the overlay.
     */
    public final void onPause() {
        if (released || completed || !prepared) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "onPause");
        if (nativeVideoListener != null) {
            nativeVideoListener.onVideoPause();
        }
        setSurfacePlayState(false);
        updateControlState();
    }

    /**
     * onVideoResume is sent only when the controller reports paused, so the very first play gives
     * onPlay but no resume.
     */
    public final void onPlay() {
        if (released || completed || !prepared) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "onPlay");
        if (playerListener != null) {
            playerListener.onPlay();
        }
        if (nativeVideoListener != null && controller != null && controller.paused) {
            nativeVideoListener.onVideoResume();
        }

        setSurfacePlayState(true);
        // Removing before posting keeps exactly one progress runnable queued, even when onPlay
        // repeats.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);

        removeCallbacks(hideControlsTask);
        // Controls auto-hide 2000 ms after playback begins; earlier pending hides are dropped
        // first.
        postDelayed(hideControlsTask, 2_000L);

        if (resetFrameOnStart && controlView != null) {
            controlView.setFrameRendered(false);
        }

        updateControlState();
        if (controlView != null) {
            controlView.setPlayButtonVisible(true);
        }
    }

    /**
     * Unlike onPause, this does not check completed. Progress polling stops at once, while the
     * pause itself runs when the controller handles the queued task.
     */
    public final void pause() {
        if (released || !prepared) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "pause");
        if (controller != null) {
            controller.enqueue(new PauseTask(controller));
            handler.removeCallbacks(progressUpdater);
        }
    }

    public final void release() {
        if (released) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "release");
        // Set first, so a second call and every other released-guarded method become no-ops, even
        // if a later step throws.
        released = true;

        handler.removeCallbacks(progressUpdater);
        removeCallbacks(hideControlsTask);

        if (controller != null) {
            controller.enqueue(new ReleasePlayerTask(controller));
            // Cleared after enqueuing the release so later calls skip the controller instead of
            // queuing work on a released one.
            controller = null;
        }

        if (renderView != null) {
            removeView(renderView);
            renderView = null;
        }
        surfaceView = null;
        textureView = null;

        playerListener = null;
        nativeVideoListener = null;

        if (controlView != null) {
            removeView(controlView);
            controlView = null;
        }

        if (lastFrameView != null) {
            lastFrameView.setVisibility(GONE);
            // The image is detached from the view before the bitmap is recycled, so the view never
            // draws a recycled bitmap.
            lastFrameView.setImageDrawable(null);
        }
        if (lastFrameBitmap != null && !lastFrameBitmap.isRecycled()) {
            lastFrameBitmap.recycle();
        }
        lastFrameBitmap = null;

        if (lastFrameView != null) {
            removeView(lastFrameView);
            lastFrameView = null;
        }

        if (blurFrameView != null) {
            // The drawable is fetched before it is cleared from the view, so its bitmap can still
            // be recycled after the view is removed.
            android.graphics.drawable.Drawable bgDrawable = blurFrameView.getDrawable();
            blurFrameView.setImageDrawable(null);
            removeView(blurFrameView);
            blurFrameView = null;
            if (bgDrawable instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap bgBmp = ((android.graphics.drawable.BitmapDrawable) bgDrawable).getBitmap();
                if (bgBmp != null && !bgBmp.isRecycled()) {
                    bgBmp.recycle();
                }
            }
        }

        // 从生命周期管理器中移除本播放器及已被回收的引用
        VideoPlayerLifecycleManager lifecycleManager = VideoPlayerLifecycleManager.getInstance();
        // Under the list's lock, this removes this player and any entry whose referent was
        // collected, and keeps the rest. For example, [A, cleared, this] becomes [A].
        synchronized (lifecycleManager.players) {
            Iterator iterator = lifecycleManager.players.iterator();
            while (iterator.hasNext()) {
                VideoPlayerView player = (VideoPlayerView) ((WeakReference) iterator.next()).get();
                if (player != null && player != this) {
                    continue;
                }
                iterator.remove();
            }
            AdLog.info("VideoPlayerLifecycleManager", "Player unregistered, total: " + lifecycleManager.players.size());
        }
    }

    /**
     * The play button follows isControllerReady. The mute icon asset is reloaded only when the
     * overlay's mute flag differs from this player's, which avoids decoding the bitmap on every
     * refresh.
     */
    public final void updateControlState() {
        if (controlView != null) {
            boolean playing = isControllerReady();
            controlView.setPlayButtonVisible(playing);
            if (controlView.muted != muted) {
                controlView.muted = muted;
                if (muted) {
                    controlView.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(controlView.getContext(), "valnolix/ic_volume_off.webp"));
                } else {
                    controlView.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(controlView.getContext(), "valnolix/ic_volume_on.webp"));
                }
            }
        }
    }

    /**
     * Pending auto-play is retried first. Then a player that was started and is now paused
     * resumes, unless the business layer paused it. Both paths can call start in one call.
     */
    public void setAdVisible(boolean visible) {
        if (released) {
            return;
        }
        this.adVisible = visible;
        if (visible && autoPlayPending) {
            tryAutoPlay();
        }
        if (!businessPaused && shouldResumeOnSurfaceReady()) {
            start();
        }
    }

    /**
     * Clears the pending flag when auto-play is off or can no longer apply (completed or
     * released). If any gate is closed it stays pending. For example, with prepared false,
     * autoPlayPending becomes true and is retried on a later visibility or unpause event. start
     * runs only if the controller is not already playing.
     */
    public final void tryAutoPlay() {
        if (config == null || !config.autoPlay || completed || released) {
            autoPlayPending = false;
            return;
        }
        if (prepared && activityVisible && adVisible && !businessPaused) {
            autoPlayPending = false;
            if (!isControllerReady()) {
                start();
            }
        } else {
            autoPlayPending = true;
            AdLog.info("ValnoLixVideoPlayer", "Auto-play pending: prepared=" + prepared
                    + ", activityVisible=" + activityVisible + ", adVisible=" + adVisible
                    + ", businessPaused=" + businessPaused);
        }
    }

    /**
     * All of these must hold: activity visible, ad visible, prepared, a controller that reports
     * paused, and an earlier start. Paused alone is not enough.
     */
    public final boolean shouldResumeOnSurfaceReady() {
        if (released) return false;
        boolean shouldResume = activityVisible && adVisible && !released && prepared
                && controller != null && controller.paused && startRequested;
        AdLog.info("ValnoLixVideoPlayer", this
                + " shouldResumeOnSurfaceReady: " + shouldResume
                + " (activityVisible=" + activityVisible
                + ", isAdVisible=" + adVisible
                + ", released=" + released
                + ", isPaused=" + (controller != null && controller.paused)
                + ", manuStart=" + startRequested
                + ", prepared=" + prepared + ")");
        return shouldResume;
    }

    public void setDataSource(String url) {
        if (released) {
            AdLog.warn("ValnoLixVideoPlayer", "setDataSource ignored after release");
            return;
        }
        // Blank input reports onRelease to the listener and leaves the controller and cache
        // untouched.
        if (url == null || url.trim().isEmpty()) {
            AdLog.error("ValnoLixVideoPlayer", "Video URL is null or empty");
            if (playerListener != null) {
                playerListener.onRelease();
            }
            return;
        }

        String videoPath = url.trim();
        // A fresh source drops any pending control hide and marks the overlay's frame as
        // unrendered until the new video draws.
        removeCallbacks(hideControlsTask);

        if (controlView != null) {
            controlView.setFrameRendered(false);
        }

        // Recreates the controller if none exists, so loading can proceed.
        if (controller == null) {
            AdLog.info("ValnoLixVideoPlayer", "PlayerController is null, initializing...");
            if (controller != null) {
                controller.enqueue(new ReleasePlayerTask(controller));
            }
            controller = new PlayerController(this);
        }

        if (controller == null) {
            AdLog.error("ValnoLixVideoPlayer", "PlayerController initialization failed");
            if (playerListener != null) {
                playerListener.onRelease();
            }
            return;
        }

        boolean useCache = config.cacheEnabled;
        boolean cacheSystemAvailable = false;

        // Cache use needs both the config flag and a reachable VideoCacheManager; an exception
        // while probing counts as unavailable.
        if (useCache) {
            try {
                VideoCacheManager cacheManager = VideoCacheManager.getInstance();
                cacheSystemAvailable = (cacheManager != null);
            } catch (Exception e) {
                AdLog.info("ValnoLixVideoPlayer", "Error checking cache system availability", e);
                cacheSystemAvailable = false;
            }
        }

        if (useCache && cacheSystemAvailable) {
            AdLog.info("ValnoLixVideoPlayer", "Cache enabled and available, getting video from cache manager");
            if (released) {
                AdLog.warn("ValnoLixVideoPlayer", "loadVideoWithCache ignored after release");
                return;
            }
            AdLog.info("ValnoLixVideoPlayer", "Loading video " + videoPath);
            VideoCacheManager cacheManager = VideoCacheManager.getInstance();
            if (cacheManager == null) {
                AdLog.error("ValnoLixVideoPlayer", "VideoCacheManager instance is null, fallback to direct URL");
                if (controller != null) {
                    controller.enqueue(new SetDataSourceTask(controller, videoPath));
                    return;
                }
                AdLog.error("ValnoLixVideoPlayer", "PlayerController is also null");
                if (playerListener != null) {
                    playerListener.onRelease();
                }
                return;
            }
            CacheLoadCallback callback = new CacheLoadCallback(this, videoPath);
            if (!StringUtils.isEmpty(videoPath)) {
                AdLog.info("VideoCacheManager", "Getting video: " + videoPath);
                // A disk hit calls the callback synchronously with the cached file and the literal
                // 1. A miss hands the same callback to the cache manager's download.
                File cachedFile = cacheManager.diskCache.getFile(videoPath);
                if (cachedFile != null) {
                    AdLog.info("VideoCacheManager", "Video found in disk cache: " + videoPath);
                    callback.onSuccess(cachedFile, 1);
                    return;
                }
                AdLog.info("VideoCacheManager", "Video not found in cache, downloading from network: " + videoPath);
                cacheManager.download(videoPath, callback);
                return;
            }
            AdLog.warn("VideoCacheManager", "Invalid parameters for getVideo");
            callback.onError("Invalid URL or callback");
        } else {
            if (useCache && !cacheSystemAvailable) {
                AdLog.warn("ValnoLixVideoPlayer", "Cache enabled but system unavailable, falling back to direct URL");
            } else {
                AdLog.info("ValnoLixVideoPlayer", "Cache disabled, setting data source directly");
            }
            // Direct path: the trimmed URL goes straight to the controller with no cache lookup.
            controller.enqueue(new SetDataSourceTask(controller, videoPath));
        }
    }

    public void setPlayerListener(VideoPlaybackCallback listener) {
        this.playerListener = listener;
    }

    public void setLooping(boolean looping) {
        AdLog.info("ValnoLixVideoPlayer", "setLooping: " + looping);
        this.looping = looping;
    }

    /**
     * Stores the value in config and remaps only the last-frame image, using the same table as
     * initView; the render view itself is not touched here.
     */
    public void setScaleType(int scaleType) {
        if (released) return;
        AdLog.info("ValnoLixVideoPlayer", "setScaleType: " + scaleType);
        config.scaleType = scaleType;

        if (lastFrameView != null) {
            android.widget.ImageView.ScaleType st;
            switch (scaleType) {
                case 0:
                    st = android.widget.ImageView.ScaleType.FIT_XY;
                    break;
                case 2:
                    st = android.widget.ImageView.ScaleType.CENTER_CROP;
                    break;
                case 3:
                    st = android.widget.ImageView.ScaleType.CENTER;
                    break;
                case 4:
                    st = android.widget.ImageView.ScaleType.FIT_START;
                    break;
                case 5:
                    st = android.widget.ImageView.ScaleType.FIT_END;
                    break;
                default:
                    st = android.widget.ImageView.ScaleType.FIT_CENTER;
                    break;
            }
            lastFrameView.setScaleType(st);
        }
    }

    public void setMuted(boolean muted) {
        if (released) return;
        // The mute state is written to both this view and the controller, then sent as a task.
        // updateControlState swaps the icon only if it changed.
        this.muted = muted;
        if (controller != null) {
            controller.muted = muted;
            controller.enqueue(new SetMuteTask(controller, muted));
        }
        updateControlState();
    }

    public void setMuteButtonVisible(boolean visible) {
        if (controlView != null) {
            controlView.setMuteButtonVisible(visible);
        }
    }

    public void setReleaseOnActivityDestroy(boolean release) {
        this.releaseOnActivityDestroy = release;
    }

    public void setNativeVideoListener(NativeVideoListener listener) {
        this.nativeVideoListener = listener;
    }

    /**
     * Returns early when released or when there is no render view. For a SurfaceRenderView it only
     * logs the requested state, and any exception is logged and swallowed.
     */
    private void setSurfacePlayState(boolean playing) {
        if (released || renderView == null) {
            AdLog.info("ValnoLixVideoPlayer", "Player released or no render view, skipping surface state update");
            return;
        }
        try {
            if (renderView instanceof SurfaceRenderView) {
                SurfaceRenderView surfaceView = (SurfaceRenderView) renderView;
                if (playing) {
                    AdLog.info("ValnoLixVideoPlayer", "Setting surface play state: playing");
                } else {
                    AdLog.info("ValnoLixVideoPlayer", "Setting surface play state: paused");
                }
            }
        } catch (Exception e) {
            AdLog.info("ValnoLixVideoPlayer", "Error setting surface play state", e);
        }
    }

    /**
     * Prefers the cached bitmap, scaled by the config mapping (1 and unknown values stay
     * FIT_CENTER). With no usable bitmap, the overlay's cover is shown instead.
     */
    public final void showLastFrameFallback() {
        if (released || lastFrameView == null) return;

        android.graphics.Bitmap bmp = lastFrameBitmap;
        if (bmp != null && !bmp.isRecycled()) {
            android.widget.ImageView.ScaleType st = android.widget.ImageView.ScaleType.FIT_CENTER;
            switch (config != null ? config.scaleType : 1) {
                case 0:   st = android.widget.ImageView.ScaleType.FIT_XY;        break;
                case 2:   st = android.widget.ImageView.ScaleType.CENTER_CROP;   break;
                case 3:   st = android.widget.ImageView.ScaleType.CENTER;        break;
                case 4:   st = android.widget.ImageView.ScaleType.FIT_START;     break;
                case 5:   st = android.widget.ImageView.ScaleType.FIT_END;       break;
            }
            lastFrameView.setScaleType(st);
            lastFrameView.setImageBitmap(bmp);
            lastFrameView.setVisibility(VISIBLE);
            AdLog.info("ValnoLixVideoPlayer", "show cached last frame after surface lost");
            return;
        }

        if (controlView != null) {
            AdLog.info("ValnoLixVideoPlayer", "show cover as surface-lost fallback");
            controlView.frameCover.setVisibility(VISIBLE);
        }
    }

    /**
     * An existing live bitmap is reused. Capture works only from a TextureRenderView with a
     * nonzero size. For a SurfaceRenderView, or when getBitmap fails, lastFrameBitmap stays null
     * and showLastFrameFallback shows the cover.
     */
    public final void captureLastFrame() {
        if (released || lastFrameView == null) {
            return;
        }

        if (lastFrameBitmap == null || lastFrameBitmap.isRecycled()) {
            android.graphics.Bitmap bmp = null;
            if (renderView instanceof TextureRenderView) {
                TextureRenderView texView = (TextureRenderView) renderView;
                if (texView.getWidth() > 0 && texView.getHeight() > 0) {
                    try {
                        android.graphics.Bitmap captured = texView.getBitmap();
                        if (captured != null && !captured.isRecycled()) {
                            bmp = captured;
                        }
                    } catch (Throwable t) {
                        AdLog.warn("ValnoLixVideoPlayer", "capture last frame failed: " + t);
                    }
                }
            }
            lastFrameBitmap = bmp;
            if (lastFrameBitmap != null) {
                AdLog.info("ValnoLixVideoPlayer", "cached completion last frame");
            }
        }

        showLastFrameFallback();
    }

    public final void start() {
        if (released) {
            return;
        }
        // Before preparation no task is queued: the call goes through the view's own click
        // handling and only refreshes the controls.
        if (!prepared) {
            performClick();
            updateControlState();
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "start");

        autoPlayPending = false;
        startRequested = true;

        // The last-frame image is hidden and its bitmap recycled so the live video is not covered.
        // A later completion or surface loss captures a fresh frame.
        if (lastFrameView != null) {
            lastFrameView.setVisibility(GONE);
            lastFrameView.setImageDrawable(null);
        }
        if (lastFrameBitmap != null && !lastFrameBitmap.isRecycled()) {
            lastFrameBitmap.recycle();
        }
        lastFrameBitmap = null;

        if (resetFrameOnStart && controlView != null) {
            controlView.setFrameRendered(false);
        }

        if (controller != null) {
            // completed is cleared only when a controller exists to run the StartTask.
            completed = false;
            controller.enqueue(new StartTask(controller));
            handler.removeCallbacks(progressUpdater);
            handler.post(progressUpdater);

            if (controlView != null) {
                // The play button is set visible directly instead of being read from
                // controller.playing as updateControlState does. The mute icon is synced the same
                // way.
                controlView.setPlayButtonVisible(true);
                if (controlView.muted != muted) {
                    controlView.muted = muted;
                    if (muted) {
                        controlView.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(controlView.getContext(), "valnolix/ic_volume_off.webp"));
                    } else {
                        controlView.muteButton.setImageBitmap(ValnoLixAssets.getAsset2Bitmap(controlView.getContext(), "valnolix/ic_volume_on.webp"));
                    }
                }
            } else {
                updateControlState();
            }
        }

        if (nativeVideoListener != null) {
            nativeVideoListener.onVideoStart();
        }
    }

    /**
     * Does not stop playback itself. Pausing drops pending auto-play and the activity-pause
     * marker, so later visibility changes will not restart playback. Unpausing only retries
     * pending auto-play.
     */
    public void setBusinessPaused(boolean paused) {
        if (released) {
            return;
        }
        this.businessPaused = paused;
        if (paused) {
            autoPlayPending = false;
            pausedByActivity = false;
        } else {
            if (autoPlayPending) {
                tryAutoPlay();
            }
        }
    }

    public final void onActivityVisible() {
        if (released) {
            return;
        }
        AdLog.warn("ValnoLixVideoPlayer", "onActivityVisible, isCompletion=" + completed);
        activityVisible = true;
        // After completion, returning to the activity shows the stored last frame instead of
        // replaying.
        if (completed) {
            showLastFrameFallback();
            return;
        }
        if (businessPaused) {
            return;
        }
        // Restarts only a pause that onActivityInvisible caused; otherwise pending auto-play is
        // retried.
        if (pausedByActivity && prepared) {
            start();
            pausedByActivity = false;
        } else if (autoPlayPending) {
            tryAutoPlay();
        }
    }

    public final void onActivityInvisible() {
        if (released) {
            return;
        }
        AdLog.warn("ValnoLixVideoPlayer", "onActivityInvisible, isCompletion=" + completed);
        activityVisible = false;
        // On completion the frame is captured while the surface may still hold it. Otherwise only
        // a playing controller is paused and remembered for onActivityVisible.
        if (completed) {
            captureLastFrame();
            return;
        }
        if (controller != null && controller.playing) {
            pausedByActivity = true;
            pause();
        }
    }

    /** 应用新的视频配置。 */
    public final void applyConfig(VideoConfig newConfig) {
        // autoPlay is copied first so tryAutoPlay sees the new value. The render view is created
        // before mute and scale are applied. looping is stored on this view, not in config.
        if (released) return;
        config.autoPlay = newConfig.autoPlay;
        setRenderType(newConfig.renderType);
        setLooping(newConfig.looping);
        setMuted(newConfig.muted);
        setScaleType(newConfig.scaleType);
        if (config.autoPlay) {
            tryAutoPlay();
        } else {
            autoPlayPending = false;
        }
    }

    public void setRenderType(int type) {
        if (released) {
            return;
        }
        // The first call always proceeds because renderView is still null, even when the type
        // matches the config default.
        if (config.renderType == type && renderView != null) {
            return;
        }
        AdLog.info("ValnoLixVideoPlayer", "setRenderType: " + type);
        config.renderType = type;

        if (renderView != null) {
            removeView(renderView);
            renderView = null;
        }

        // 1 使用 TextureView，其余使用 SurfaceView
        if (type == 1) {
            AdLog.info("ValnoLixVideoPlayer", "createTextureView");
            textureView = new TextureRenderView(getContext());
            textureView.setSurfaceTextureListener(controller);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(textureView, params);
            renderView = textureView;
        } else {
            AdLog.info("ValnoLixVideoPlayer", "createSurfaceView");
            surfaceView = new SurfaceRenderView(getContext());
            surfaceView.setSurfaceCallback(controller);
            LayoutParams params = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            addView(surfaceView, params);
            renderView = surfaceView;
        }

        // The new render view was added on top, so the last-frame view and then the controls are
        // raised back above it, leaving the controls topmost.
        if (lastFrameView != null) {
            lastFrameView.bringToFront();
        }
        if (controlView != null) {
            controlView.bringToFront();
        }
    }

    /**
     * Null becomes empty. A URL equal to the stored one is skipped. An empty URL is stored but
     * nothing is loaded, and nothing is stored while the overlay is missing.
     */
    public final void setCoverUrl(String coverUrl, ImageView.ScaleType scaleType) {
        if (coverUrl == null) {
            coverUrl = "";
        }
        if (controlView != null && !dataSource.equals(coverUrl)) {
            dataSource = coverUrl;
            VideoControlOverlay overlay = controlView;
            if (!TextUtils.isEmpty(coverUrl) && overlay.frameCover != null) {
                ImageLoader.getInstance().load(coverUrl, new CoverImageCallback(overlay, scaleType));
            }
        }
    }

    /**
     * Margins and the 48 dp square size are converted with DensityUtils.dp2px, and the button is
     * pinned top-end. A button the overlay marks hidden is forced back to GONE.
     */
    public final void updateMuteButtonLayout(int topMargin, int rightMargin) {
        if (controlView != null && controlView.muteButton != null) {
            VideoControlOverlay jtps = controlView;
            int left = DensityUtils.dp2px(jtps.getContext(), 0);
            int top = DensityUtils.dp2px(jtps.getContext(), topMargin);
            int right = DensityUtils.dp2px(jtps.getContext(), rightMargin);
            int bottom = DensityUtils.dp2px(jtps.getContext(), 0);
            int size = DensityUtils.dp2px(jtps.getContext(), 48);
            LayoutParams lp = new LayoutParams(size, size);
            lp.gravity = Gravity.TOP | Gravity.END;
            lp.setMargins(left, top, right, bottom);
            jtps.muteButton.setLayoutParams(lp);
            if (jtps.muteButtonHidden) {
                jtps.muteButton.setVisibility(View.GONE);
            }
        }
    }

    public final void showBlurredFirstFrame() {
        if (config == null || !config.blurEnabled) return;
        if (blurFrameView == null || released) return;
        if (blurScheduled) return;
        // Skipped when not manually started and a cover URL is set.
        if (!manuallyStarted && !TextUtils.isEmpty(dataSource)) return;
        if (!(renderView instanceof TextureRenderView)) return;

        TextureRenderView texView = (TextureRenderView) renderView;
        int viewW = texView.getWidth();
        int viewH = texView.getHeight();
        if (viewW <= 0 || viewH <= 0) return;

        // Downscales by 8 before blurring, with a 1 px minimum. For example, a 1080x1920 view
        // gives a 135x240 thumbnail, and a 5 px wide view gives width 1.
        int scale = 8;
        int thumbW = Math.max(1, viewW / scale);
        int thumbH = Math.max(1, viewH / scale);

        Bitmap thumb;
        try {
            thumb = texView.getBitmap(thumbW, thumbH);
        } catch (Throwable t) {
            AdLog.warn("ValnoLixVideoPlayer", "getBitmap for first-frame blur failed: " + t);
            return;
        }
        if (thumb == null || thumb.isRecycled()) return;

        // Set before submitting, and never reset in this class, so at most one blur task runs per
        // player. The blur itself runs off the UI thread on TaskExecutors.
        blurScheduled = true;
        TaskExecutors.INSTANCE.execute(new BlurFrameTask(this, thumb));
    }

}
