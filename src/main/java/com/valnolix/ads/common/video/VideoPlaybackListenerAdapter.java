/*
 * Implements every VideoPlaybackCallback method as a no-op, so subclasses override only the events
 * they need.
 */
package com.valnolix.ads.common.video;

public abstract class VideoPlaybackListenerAdapter implements VideoPlaybackCallback {

    @Override
    public void onComplete() {
    }
      @Override
    public void onProgress(long currentPosition, long totalDuration) {
    }
    
     
    @Override
    public void onPlay() {
    }

    @Override
    public void onRelease() {
    }
}
