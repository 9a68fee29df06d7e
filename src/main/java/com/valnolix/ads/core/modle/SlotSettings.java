/*
 * Per-item display and bidding settings, filled from a response group by AdResponseParser;
 * isAudioAllowed turns the audio policy into a yes or no, using the network state where needed.
 */
package com.valnolix.ads.core.modle;

import com.valnolix.ads.common.utils.NetStateUtil;

public final class SlotSettings {

    public TaskInfo extraConfig;

    public int minDuration;
    public int maxDuration;
    public int materialStyle;

    public int sortOrder = 1;
    public double bidFloorCap = Integer.MAX_VALUE;
    /**
     * The parser overwrites this with the group value; AdItem.isPlayable needs exactly 1 here for
     * ad types 5 and 18.
     */
    public int displayCount = 3;
    public int showTimes = 0;
    public int dailyLimit = 0;
    public double maxPrice;
    public double floorPrice;
    public int videoWidth;
    public int videoHeight;
    public int frequency = 1;
    public int priority;

    public int refreshInterval;
    public int cooldown = 1;

    public double ratio;
    public double scale;



    public int skipSeconds;
    public int closeDelay;
    public boolean autoPlay;

    public int clickAction;


    /**
     * The parser replaces this with the group value, and then with the slot's override if one is
     * set.
     */
    public boolean mutedOverride = true;
    public int audioPolicy = 1;

    public final int getMaxDuration() {
        return maxDuration;
    }

    public final int getSortOrder() {
        return sortOrder;
    }

    /**
     * Policy 0 means no sound, 1 means sound, and 2 means sound only on Wi-Fi. Any other value is
     * treated as 1, so an audioPolicy of 7 returns true.
     */
    public final boolean isAudioAllowed() {

        int configValue = audioPolicy;
        if (configValue != 0
                && configValue != 1
                && configValue != 2) {
            configValue = 1;
        }

        boolean loudSpeaker = false;
        if (0 == configValue) {
            loudSpeaker = false;
        } else if (1 == configValue) {
            loudSpeaker = true;
        } else if (2 == configValue) {
            // need judge
            loudSpeaker = NetStateUtil.isWifi();
        }
        
        return loudSpeaker;
    }
}
