/*
 * Runnable bound to a PlayerController. Its run method only reads the controller's playerTarget
 * and casts it, changing no state; the flag argument is not stored.
 */
package com.valnolix.ads.common.video;

public final class PendingPlayerCheck implements Runnable {
    /**
     * 宿主对象
     */
    public final PlayerController host;

    public PendingPlayerCheck(PlayerController host, int flag) {
        this.host = host;
    }

    @Override
    public void run() {
        if (host.playerTarget != null) {
            VideoPlayerView player = (VideoPlayerView) host.playerTarget;
        }
    }
}
