package com.briridor.miniphone

object LegacyWebViewGateConstants {
    /** Chromium 主版本不高于此值：启用 IME 恢复增强、可自动改用老旧 Web 资源。华为/荣耀专用 WebView 不算此列。 */
    const val MAX_CHROME_MAJOR = 85

    /** 华为/荣耀专用 WebView 在 Android ≤11 上也可提示改用老旧 Web 资源。 */
    const val MAX_HUAWEI_LEGACY_OFFER_SDK = 30

    /**
     * Other reasons never lead shouldOfferLegacyWww to offer legacy resources.
     */
    val STUCK_REASONS = setOf("web_never_started", "web_mount_failed")
}
