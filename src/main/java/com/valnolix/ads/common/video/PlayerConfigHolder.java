/*
 * Holds one VideoConfig, created with its defaults at construction, for VideoPlayerFactory to fill
 * in before it builds a player.
 */
package com.valnolix.ads.common.video;

public final class PlayerConfigHolder {
    public final VideoConfig config;

    public PlayerConfigHolder() {
        this.config = new VideoConfig();
    }
}
