/*
 * Playback events a video player reports to its client: play, progress with position and duration,
 * completion and release.
 */
package com.valnolix.ads.common.video;

public interface VideoPlaybackCallback {

    public abstract void onComplete();
    /**
     * @param position  当前播放位置
     * @param duration  总时长
     */
    public abstract void onProgress(long position, long duration);
    public abstract void onPlay();
    public abstract void onRelease();

}
