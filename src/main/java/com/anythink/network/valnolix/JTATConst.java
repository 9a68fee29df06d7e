/*
 * Static helpers shared by the network adapter classes: the network firm id, null-tolerant
 * conversion of a network AdError into code and message strings, and the mute decision for video
 * ads.
 */
package com.anythink.network.valnolix;

import com.anythink.core.api.ATInitMediation;
import com.anythink.core.api.ATSDKGlobalSetting;
import com.valnolix.ads.core.modle.AdError;

import java.util.Map;

/**
 * valnolix : Constants
 *
 */

public class JTATConst {
    /**
     * Same value as DEBUGGER_CONFIG.VALNOLIX_NETWORK.
     */
    public static final int NETWORK_FIRM_ID = 109;

    public static String getErrorCode(AdError error) {
        // A null error yields "" for both code and message, so callers can pass the network's
        // error through unchecked.
        return error == null ? "" : String.valueOf(error.getCode());
    }

    public static String getErrorMessage(AdError error) {
        return error == null ? "" : error.getMessage();
    }

    public static boolean resolveVideoMuted(Map<String, Object> serverExtras, int defaultValue) {
        int videoMutedInt = ATInitMediation.getIntFromMap(serverExtras, "video_muted", defaultValue);
        // Only 1 means muted; a video_muted of 0 gives false unless the global setting below
        // overrides it.
        boolean videoMuted = videoMutedInt == 1;

        Boolean isGlobalMute = ATSDKGlobalSetting.isGlobalMute;
        if (isGlobalMute != null) {
            // 如果全局音频状态不为空，以全局音频开关状态为准
            videoMuted = isGlobalMute;
        }

        return videoMuted;
    }

    public static class DEBUGGER_CONFIG {
        public static final int VALNOLIX_NETWORK = 109; // valnolix network firm id
    }
}
