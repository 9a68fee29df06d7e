/*
 * Sends video tracking events for one ad at start, at completion and at the 25, 50 and 75 percent
 * marks. Each event has its own flag, so it is sent at most once per tracker instance. onProgress
 * turns position and duration into a whole percentage and fires every mark already passed.
 * sendTrack pairs the URL list with the ad's request id and the event id mapped through
 * TrackEventIds.
 */
package com.valnolix.ads.core.utils;

import com.valnolix.ads.common.track.TrackingEvent;
import com.valnolix.ads.common.track.TrackingManager;
import com.valnolix.ads.common.track.event.TrackEventIds;
import com.valnolix.ads.common.video.VideoPlaybackListenerAdapter;
import com.valnolix.ads.core.modle.AdItem;

import java.util.List;

public class VideoProgressTracker extends VideoPlaybackListenerAdapter {
    public final AdItem adData;

    public boolean started = false;
    public boolean finished = false;
    public boolean quarterReported = false;
    public boolean halfReported = false;
    public boolean threeQuarterReported = false;

    public VideoProgressTracker(AdItem ad) {
        adData = ad;
    }

    @Override
    public final void onPlay() {
        if (!started) {
            started = true;
            // With a null adData, sendTrack returns without tracking, but started is still set.
            sendTrack(adData == null ? null : adData.resources.startUrls, 13);
        }
    }

    @Override
    public void onComplete() {
        if (!finished) {
            finished = true;
            sendTrack(adData == null ? null : adData.resources.completeUrls, 14);
        }
    }

    @Override
    public final void onProgress(long currentPosition, long duration) {
        // A zero or negative duration would divide by zero or give meaningless percentages, so the
        // update is skipped.
        if (duration <= 0L) return;
        // Integer division truncates: 29999 of 120000 ms gives 24, so the quarter mark waits until
        // position 30000.
        int progress = (int) (currentPosition * 100L / duration);
        
        // The three checks are independent, so a seek straight to 80 percent fires events 15, 16
        // and 17 in that order within one call.
        if (!quarterReported && progress >= 25) {
            quarterReported = true;
            sendTrack(adData == null ? null : adData.resources.firstQuartileUrls, 15);
        }
        if (!halfReported && progress >= 50) {
            halfReported = true;
            sendTrack(adData == null ? null : adData.resources.midpointUrls, 16);
        }
        if (!threeQuarterReported && progress >= 75) {
            threeQuarterReported = true;
            sendTrack(adData == null ? null : adData.resources.thirdQuartileUrls, 17);
        }
    }

    public final void sendTrack(List<String> urls, int eventId) {
        // Callers set their flags before this check, so with a null ad each event is still used up
        // without being sent.
        if (adData == null) return;
        TrackingManager.track(urls, new TrackingEvent(adData.requestId, TrackEventIds.fromId(eventId)));
    }
}
