/*
 * Singleton that listens to activity lifecycle callbacks and drives the VideoPlayerView instances
 * in its players list. Players are held through weak references, and every traversal prunes
 * collected entries while holding the players lock. Resume calls onActivityVisible, while pause
 * and stop call onActivityInvisible. Destroy unregisters the activity's players and releases those
 * flagged releaseOnActivityDestroy. isPlayerInActivity decides which players belong to an
 * activity, first by window token and then by attach activity. register attaches the manager to an
 * Application, and only once.
 */
package com.valnolix.ads.common.video;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.valnolix.ads.common.log.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 视频播放器生命周期管理器
 * 用于管理所有VideoPlayerView的生命周期，自动处理页面切换、暂停和恢复
 */
public final class VideoPlayerLifecycleManager implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "VideoPlayerLifecycleManager";

    /**
     * 单例实例
     */
    public static VideoPlayerLifecycleManager instance;

    /**
     * 播放器列表
     */
    public final ArrayList<WeakReference<VideoPlayerView>> players = new ArrayList<WeakReference<VideoPlayerView>>();
    /**
     * 是否已初始化
     */
    public boolean registered = false;
    /**
     * 当前Activity的引用
     */
    public WeakReference<Activity> lastResumedActivity;

    /**
     * 获取单例实例
     *
     * @return 实例
     */
    public static VideoPlayerLifecycleManager getInstance() {
        // Double-checked locking on the class object creates the instance on the first call.
        if (instance == null) {
            synchronized (VideoPlayerLifecycleManager.class) {
                if (instance == null) {
                    instance = new VideoPlayerLifecycleManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AdLog.info(TAG, "onActivityCreated: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AdLog.info(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());
        // Players to release are collected inside the lock and released after it, so release()
        // runs without holding the players lock.
        ArrayList<VideoPlayerView> playersToRelease = new ArrayList<VideoPlayerView>();
        synchronized (this.players) {
            Iterator<WeakReference<VideoPlayerView>> iterator = this.players.iterator();
            while (iterator.hasNext()) {
                VideoPlayerView player = iterator.next().get();
                if (player == null) {
                    iterator.remove();
                } else if (isPlayerInActivity(player, activity)) {
                    if (player.releaseOnActivityDestroy) {
                        playersToRelease.add(player);
                    }
                    iterator.remove();
                }
            }
        }
        for (VideoPlayerView videoPlayerView : playersToRelease) {
            // Each release has its own try block, so one player that throws does not stop the
            // others from being released.
            try {
                videoPlayerView.release();
            } catch (Throwable th) {
                AdLog.error(TAG, "release player on activity destroy error", th);
            }
        }
        // The reference is cleared only if it points at the activity being destroyed.
        if (this.lastResumedActivity != null && this.lastResumedActivity.get() == activity) {
            this.lastResumedActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AdLog.info(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
        // Both pause and stop call this, so as an activity leaves the screen its players can get
        // onActivityInvisible twice.
        pausePlayersOfActivity(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AdLog.info(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());
        // Set here as well as in onActivityStarted, so it tracks the latest foreground activity.
        this.lastResumedActivity = new WeakReference<Activity>(activity);
        synchronized (this.players) {
            Iterator<WeakReference<VideoPlayerView>> it = this.players.iterator();
            while (it.hasNext()) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            ArrayList arrayList = this.players;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                VideoPlayerView videoPlayer = (VideoPlayerView) ((WeakReference) arrayList.get(i)).get();
                // Only players whose config has lifecycleManaged set and that belong to this
                // activity are told they are visible.
                if (videoPlayer != null && videoPlayer.getConfig().lifecycleManaged && isPlayerInActivity(videoPlayer, activity)) {
                    videoPlayer.onActivityVisible();
                }
            }
            AdLog.info(TAG, "Players in activity resumed: " + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        AdLog.info(TAG, "onActivitySaveInstanceState: " + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AdLog.info(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
        this.lastResumedActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AdLog.info(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
        pausePlayersOfActivity(activity);
    }

    /**
     * 注册Activity生命周期回调
     *
     * @param application Application
     */
    public final void register(Application application) {
        // A null application is ignored and leaves registered false, so a later call can still
        // register.
        if (!this.registered && application != null) {
            application.registerActivityLifecycleCallbacks(this);
            this.registered = true;
            AdLog.info(TAG, "Lifecycle manager initialized");
        }
    }

    /**
     * 暂停指定Activity的所有播放器
     *
     * @param activity Activity
     */
    public final void pausePlayersOfActivity(Activity activity) {
        // A null activity matches no player, so the method returns before taking the lock.
        if (activity == null) {
            return;
        }
        synchronized (this.players) {
            Iterator<WeakReference<VideoPlayerView>> iterator = this.players.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().get() == null) {
                    iterator.remove();
                }
            }
            ArrayList arrayList = this.players;
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                VideoPlayerView videoPlayer = (VideoPlayerView) ((WeakReference) arrayList.get(i)).get();
                if (videoPlayer != null && videoPlayer.getConfig().lifecycleManaged && isPlayerInActivity(videoPlayer, activity)) {
                    videoPlayer.onActivityInvisible();
                }
            }
            AdLog.info(TAG, "Players in activity paused: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * 判断播放器是否在指定Activity中
     *
     * @param playerView 播放器
     * @param activity   Activity
     * @return 是否在Activity中
     */
    public static boolean isPlayerInActivity(VideoPlayerView playerView, Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            // First test: the player and the activity's decor view share the same application
            // window token, which means the player is attached in that window.
            if (activity.getWindow() != null) {
                IBinder windowToken = playerView.getApplicationWindowToken();
                if (windowToken != null) {
                    View decorView = activity.getWindow().getDecorView();
                    if (decorView != null && windowToken == decorView.getApplicationWindowToken()) {
                        return true;
                    }
                }
            }
            // Fallback when the tokens do not match: a view with no parent never matches.
            if (playerView.getParent() == null) {
                return false;
            }
            Context attachContext = playerView.getAttachActivity();
            // Otherwise the context from getAttachActivity is compared with the activity by
            // reference, and an Application context never matches.
            if (attachContext instanceof Application) {
                return false;
            }
            return attachContext == activity;
        } catch (Exception e) {
            AdLog.error(TAG, "Error checking player activity", e);
            return false;
        }
    }
}
