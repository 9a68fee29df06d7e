/*
 * Owns the MediaPlayer behind a video view and turns its callbacks and surface lifecycle events
 * into tasks for the VideoPlayerView target. Each MediaPlayer event (prepared, completion,
 * buffering, seek, error, info, size change) is wrapped in its own task and passed to dispatch,
 * while surface creation uses dispatchNow. The playing, pausedBySurface and completed flags shared
 * with those tasks are reset on release and updated directly in the completion and
 * surface-destroyed callbacks. Losing a surface pauses a playing video rather than stopping it.
 */
package com.valnolix.ads.common.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valnolix.ads.common.log.AdLog;

/**
 * 播放器控制器，管理播放器状态和媒体播放器
 */
public final class PlayerController extends BasePlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "PlayerController";
    public MediaPlayer mediaPlayer;
    public String dataSource;
    public Surface surface;

    public PlayerController(VideoPlayerTarget target) {
        super(target);
        init();
    }

    /**
     * Listeners are detached before reset and release so the old player cannot call back into this
     * controller while it is torn down; the field is nulled and the flags cleared even if release
     * throws or no player exists.
     */
    public final void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnPreparedListener(null);
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.setOnBufferingUpdateListener(null);
                mediaPlayer.setOnSeekCompleteListener(null);
                mediaPlayer.setOnErrorListener(null);
                mediaPlayer.setOnInfoListener(null);
                mediaPlayer.setOnVideoSizeChangedListener(null);

                mediaPlayer.setDisplay(null);
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (Exception e) {
                AdLog.error(TAG, "releaseMediaPlayer error", e);
            }
            mediaPlayer = null;
        }
        playing = false;
        pausedBySurface = false;
        completed = false;
    }

    /**
     * 初始化播放器
     */
    public final void initPlayer() {
        try {
            AdLog.info(TAG, "initPlayer");
            // Any previous player is released first, so the controller keeps at most one
            // MediaPlayer; initialized is set only after construction succeeds.
            releaseMediaPlayer();
            
            mediaPlayer = new MediaPlayer();
            initialized.set(true);
            
            AdLog.info(TAG, "MediaPlayer created successfully");
        } catch (Exception e) {
            AdLog.error(TAG, "initPlayer error", e);
        }
    }

    /**
     * 渲染表面销毁时通知播放视图
     */
    public final void resumeIfReady() {
        VideoPlayerTarget videoPlayerTarget = this.target;
        // Marks the view's render surface as gone and, for a completed video, lets the view handle
        // that case; catching Throwable keeps surface teardown going even if the target is not a
        // VideoPlayerView or the view throws.
        try {
            if (videoPlayerTarget != null) {
                VideoPlayerView videoPlayerView = (VideoPlayerView) videoPlayerTarget;
                if (!videoPlayerView.released) {
                    videoPlayerView.renderSurfaceDestroyed = true;
                    if (videoPlayerView.completed) {
                        videoPlayerView.handleSurfaceDestroyedWhenCompleted();
                    }
                }
            }
        } catch (Throwable e) {
            AdLog.error(TAG, "onRenderSurfaceDestroyed error", e);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        dispatch(new PreparedTask(this));
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        AdLog.error(TAG, "onCompletion  ---");
        // The flags change right away, before CompletionTask runs, so code that reads them in
        // between already sees a finished, non-playing player.
        playing = false;
        pausedBySurface = false;
        completed = true;
        dispatch(new CompletionTask(this));
    }

    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int percent) {
        dispatch(new PendingPlayerCheck(this, percent));
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        dispatch(new SeekCompleteRunnable(this));
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        String msg = "播放器错误: what=" + what + ", extra=" + extra;
        dispatch(new ErrorTask(this, what,msg));
        // Returning true marks the error as handled, which under the MediaPlayer contract keeps
        // onCompletion from also firing after an error.
        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        dispatch(new FrameRenderedRunnable(this, what, extra));
        return false;
    }
    
    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        dispatch(new VideoSizeTask(this, width, height));
    }

    // SurfaceTextureListener 实现

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        AdLog.info(TAG, "onSurfaceTextureAvailable");
        // The SurfaceTexture is wrapped in a Surface kept in the surface field, and
        // onSurfaceTextureDestroyed releases that wrapper.
        this.surface = new Surface(surface);
        dispatchNow(new SurfaceAvailableTask(this));
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        AdLog.info(TAG, "onSurfaceTextureSizeChanged");
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        AdLog.info(TAG, "onSurfaceTextureDestroyed");
        
        resumeIfReady();
        
        // Whether to pause is decided from the player's actual state, so a video that is already
        // paused is not marked pausedBySurface.
        boolean shouldPause = (mediaPlayer != null && mediaPlayer.isPlaying());
        
        if (mediaPlayer != null) {
            try {
                mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                AdLog.error(TAG, "getCurrentPosition error", e);
            }
        }
        
        // TextureView 销毁时，暂停而不是停止播放器
        if (mediaPlayer != null && shouldPause) {
            try {
                mediaPlayer.pause();
                playing = false;
                // pausedBySurface records that the pause came from surface loss; both flags are
                // set only if pause() did not throw.
                pausedBySurface = true;
                dispatch(new PauseTask(this));
            } catch (Exception e) {
                AdLog.error(TAG, "pause on surface destroy error", e);
            }
        }
        
        // The wrapper is released and dropped after pausing. The next available texture creates a
        // new one.
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        return true;  // 返回 true 表示由系统释放 SurfaceTexture
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // 不需要处理，由 mediaPlayer 控制渲染
    }

    // SurfaceHolder.Callback 实现

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        AdLog.info(TAG, "surfaceCreated");
        // The holder is stored before SurfaceCreatedTask runs, so that task can read it from the
        // controller.
        this.surfaceHolder = holder;
        dispatchNow(new SurfaceCreatedTask(this));
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AdLog.info(TAG, "surfaceChanged");
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        AdLog.info(TAG, "surfaceDestroyed");

        resumeIfReady();

        boolean shouldPause = (mediaPlayer != null && mediaPlayer.isPlaying());
        
        if (mediaPlayer != null && shouldPause) {
            try {
                mediaPlayer.pause();
                playing = false;
                pausedBySurface = true;
                dispatch(new PauseTask(this));
            } catch (Exception e) {
                AdLog.error(TAG, "pause on surface destroy error", e);
            }
        }
        
        // Clearing the holder keeps later code from using a surface that no longer exists.
        this.surfaceHolder = null;
    }
}
