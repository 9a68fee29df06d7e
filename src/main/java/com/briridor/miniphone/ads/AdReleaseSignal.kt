package com.briridor.miniphone.ads

/**
 * Host lifecycle signals that may release a shown ad.
 */
enum class AdReleaseSignal {
    /**
     * HostReturned comes from handleOnResume; PageStarted comes from the bridge WebView listener.
     */
    HostReturned,
    PageStarted,
}
