package com.briridor.miniphone.ads

interface RewardAdCallback {
    /** The ad is on screen. */
    fun onVisible()

    /**
     * May arrive off the main looper; it only sets a flag that a later close or play error reports
     * as rewarded true.
     */
    fun onReward()

    /** Terminal: the ad closed (resolve with the current reward state). */
    fun onClosed()

    /** Terminal: play failed after the flow started. */
    fun onPlayError(token: String)

    /** Terminal: load failed before fullscreen content showed. */
    fun onLoadError(token: String)

    /** A provider-loaded ad can be presented; showIfReady returns false when it could not show. */
    fun onLoadSuccess(showIfReady: () -> Boolean)

    /** Opaque provider platform metadata. Optional — default ignores. */
    fun onPlatform(payload: String) {}
}
