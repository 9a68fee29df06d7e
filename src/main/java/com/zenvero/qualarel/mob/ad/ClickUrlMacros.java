/*
 * Fills the placeholders in an ad click-tracking URL with the ad's size, the touch-down and
 * touch-up coordinates, a duration, a close/skip flag and a timestamp. Each placeholder is
 * replaced at every occurrence, but only when its value is set. A value of zero, or -1 for
 * closeSkipType, leaves that placeholder in the URL as it is.
 */
package com.zenvero.qualarel.mob.ad;

import util.ErrorLogger;

public abstract class ClickUrlMacros {

    public ClickUrlMacros() {
    }

    /**
     * A null or empty url is returned unchanged, and any exception also returns the original url.
     * For example, "a?w=__SPACE_WIDTH__&t=__TIME__" with widthPx 320 and durationMs 2500 gives
     * "a?w=320&t=2".
     */
    public static String replaceMacros(String url,
                                       int widthPx,
                                       int heightPx,
                                       int downX,
                                       int downY,
                                       int upX,
                                       int upY,
                                       long durationMs,
                                       int closeSkipType,
                                       long timestampMs) {
        if (url == null || url.isEmpty()) {
            return url;
        }

        try {

            String withDimensions = widthPx != 0
                    ? url.replace("__SPACE_WIDTH__", String.valueOf(widthPx))
                    : url;
            String withHeight = heightPx != 0
                    ? withDimensions.replace("__SPACE_HEIGHT__", String.valueOf(heightPx))
                    : withDimensions;
            String withDown = downX != 0
                    ? withHeight.replace("__CLICK_DOWN_X__", String.valueOf(downX))
                    : withHeight;
            String withDownY = downY != 0
                    ? withDown.replace("__CLICK_DOWN_Y__", String.valueOf(downY))
                    : withDown;
            String withUpX = upX != 0
                    ? withDownY.replace("__CLICK_UP_X__", String.valueOf(upX))
                    : withDownY;
            String withUpY = upY != 0
                    ? withUpX.replace("__CLICK_UP_Y__", String.valueOf(upY))
                    : withUpX;
            // The duration is written in whole seconds, truncated, so 2500 ms becomes 2.
            String withDuration = durationMs != 0L
                    ? withUpY.replace("__TIME__", String.valueOf(durationMs / 1000L))
                    : withUpY;
            // Zero is a valid flag here, so only -1 skips the replacement.
            String withClose = closeSkipType != -1
                    ? withDuration.replace("__IS_FINISHED__", String.valueOf(closeSkipType))
                    : withDuration;
            // __TS__ receives milliseconds and __TMS__ receives whole seconds. For example, 12345
            // gives 12345 and 12.
            if (timestampMs != 0L) {
                withClose = withClose.replace("__TS__", String.valueOf(timestampMs));
                withClose = withClose.replace("__TMS__", String.valueOf(timestampMs / 1000L));
            }
            return withClose;
        } catch (Throwable throwable) {
            ErrorLogger.log("ClickUtil", throwable);
            return url;
        }
    }
}
