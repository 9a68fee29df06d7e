/*
 * Builds a VideoPlayerView from a context and a string with a fixed configuration. Because that
 * configuration sets lifecycleManaged, the factory registers the player with the
 * VideoPlayerLifecycleManager singleton while holding its players lock, so activity resume, pause,
 * stop and destroy events can reach the player. The config comes from a fresh PlayerConfigHolder,
 * so each player gets its own VideoConfig.
 */
package com.valnolix.ads.common.video;

import android.content.Context;

import com.valnolix.ads.common.log.AdLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class VideoPlayerFactory {
    public static VideoPlayerView createPlayer(Context context, String str) {
        PlayerConfigHolder playerConfigHolder = new PlayerConfigHolder();
        VideoConfig videoConfig = playerConfigHolder.config;
        // Fixed settings: autoplay with the cover and mute button shown, sound on and no looping;
        // playMode and scaleMode are both 1.
        videoConfig.playMode = 1;
        videoConfig.autoPlay = true;
        videoConfig.showCover = true;
        videoConfig.muted = false;
        videoConfig.loop = false;
        videoConfig.scaleMode = 1;
        videoConfig.lifecycleManaged = true;
        videoConfig.showMuteButton = true;
        VideoConfig videoConfig2 = playerConfigHolder.config;
        VideoPlayerView videoPlayerView = new VideoPlayerView(context, str, videoConfig2);
        if (videoConfig2.lifecycleManaged) {

            final VideoPlayerLifecycleManager instance = VideoPlayerLifecycleManager.getInstance();
            // Holding the players lock keeps the pruning, the duplicate check and the add
            // together. The lifecycle callbacks synchronize on the same list.
            synchronized (instance.players) {

                // Entries whose player has been garbage collected are dropped before the scan.
                Iterator it = instance.players.iterator();
                while (it.hasNext()) {
                    if (((WeakReference) it.next()).get() == null) {
                        it.remove();
                    }
                }

                ArrayList arrayList = instance.players;
                int size = arrayList.size();
                for (int i = 0; i < size; i++) {
                    // Compares by reference; a match returns the player without adding a second
                    // entry.
                    if (((VideoPlayerView) ((WeakReference) arrayList.get(i)).get()) == videoPlayerView) {
                        AdLog.info("VideoPlayerLifecycleManager", "Player already registered");

                        return videoPlayerView;
                    }
                }

                // Stored as a WeakReference, so being registered does not keep the view alive.
                instance.players.add(new WeakReference(videoPlayerView));
                AdLog.info("VideoPlayerLifecycleManager", "Player registered, total: " + instance.players.size());

            }
        }
        return videoPlayerView;
    }
}
