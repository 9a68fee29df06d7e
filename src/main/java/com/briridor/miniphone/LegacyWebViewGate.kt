/*
 * Identifies the active WebView package and its Chromium major version, then turns that identity
 * into yes/no answers: whether to enable IME recovery, stay on or auto-load the legacy web
 * resources, and offer them when a page is stuck. currentWebView tries the public API on Android
 * 8+, then reflection on WebViewFactory, then reflection on WebViewUpdateService plus a
 * PackageManager lookup; each step swallows exceptions and falls through to the next. The decision
 * methods share isLegacyCandidate and the huawei/honor package-name test, which keeps vendor
 * WebViews out of the Chromium range and gates them by SDK level instead.
 */
package com.briridor.miniphone

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView

/**
 * 老旧 WebView 识别。
 * - **Chromium 1–85**：触发 IME 恢复增强；冷启动可自动改用老旧 Web 资源。
 * - **华为/荣耀专用 WebView**（包名含 huawei/honor）：不算老旧候选；仅在使用老旧 Web 资源且 Android 11 及以下时启用 IME 恢复增强。
 * - 无法识别内核或为华为/荣耀内核时，保持使用老旧 Web 资源，见 [shouldRemainOnLegacyWww]。
 */
object LegacyWebViewGate {
    /**
     * major is null whenever the version text does not start with an integer, and every decision
     * method treats that as "not a legacy candidate".
     */
    data class WebViewIdentity(
        val packageName: String,
        val versionName: String,
        val major: Int?,
    )

    fun majorFromVersionName(versionName: String): Int? {
        /**
         * Only the text before the first dot counts, so "83.0.4103.106" gives 83, while "" or
         * "beta.1" give null.
         */
        val head = versionName.trim().substringBefore('.').trim()
        return head.toIntOrNull()
    }

    fun currentWebView(context: Context): WebViewIdentity? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The exception is caught here so a failure falls through to the reflection paths; the
            // return inside the inline lambda leaves currentWebView directly.
            runCatching {
                val fromSystem = WebView.getCurrentWebViewPackage()
                val identity = fromSystem?.toWebViewIdentity()
                if (identity != null) {
                    return identity
                }
            }
        }
        reflectLoadedPackageInfo()?.let { return it.toWebViewIdentity() }
        // This path yields only a package name, so PackageManager must supply the version; an
        // uninstalled or unreadable package ends in null.
        reflectCurrentWebViewPackageName()?.let { packageName ->
            context.packageManager.packageInfoOrNull(packageName)?.let { return it.toWebViewIdentity() }
        }
        return null
    }

    /** IME 恢复判断用的 Chromium 主版本；华为/荣耀专用 WebView 返回 null。 */
    fun imeRecoveryChromeMajor(identity: WebViewIdentity?): Int? {
        if (identity == null) return null
        // Vendor WebViews yield null so their own version numbers never enter the IME recovery
        // checks.
        if (isVendorModernWebViewPackage(identity.packageName)) return null
        return identity.major
    }

    /** Chromium 1–85 视为「老旧」候选；华为/荣耀内核单独处理，见 [shouldEnableLegacyImeRecovery]。 */
    fun isLegacyCandidate(identity: WebViewIdentity?): Boolean {
        if (identity == null) return false
        if (isVendorModernWebViewPackage(identity.packageName)) return false
        val major = identity.major ?: return false
        // For example, major 85 is a candidate, while 86 and 0 are not.
        return major in 1..LegacyWebViewGateConstants.MAX_CHROME_MAJOR
    }

    /** 是否启用 IME 恢复增强。 */
    fun shouldEnableLegacyImeRecovery(
        identity: WebViewIdentity? = null,
        sdkInt: Int = Build.VERSION.SDK_INT,
        useLegacyWww: Boolean,
        useInputCompatMode: Boolean = false,
    ): Boolean {
        if (isLegacyCandidate(identity)) return true
        // Compat mode forces recovery whatever the WebView; otherwise only a vendor WebView on SDK
        // 30 or lower, with legacy resources in use, qualifies.
        if (useInputCompatMode) return true
        if (!useLegacyWww) return false
        return identity != null &&
            isVendorModernWebViewPackage(identity.packageName) &&
            sdkInt in 1..Build.VERSION_CODES.R
    }

    fun shouldRemainOnLegacyWww(identity: WebViewIdentity?): Boolean {
        // An unknown kernel keeps the legacy resources, since the modern ones cannot be shown to
        // work.
        if (identity == null) return true
        if (isVendorModernWebViewPackage(identity.packageName)) return true
        return isLegacyCandidate(identity)
    }

    /**
     * 当前 WebView 是否应在冷启动时自动加载老旧 Web 资源；仅老旧候选内核为是，见 [isLegacyCandidate]。
     */
    fun shouldAutoLoadLegacyWwwOnColdStart(identity: WebViewIdentity?): Boolean =
        isLegacyCandidate(identity)

    /** 整页卡住时是否值得提示改用老旧 Web 资源。 */
    fun shouldOfferLegacyWww(
        reason: String?,
        identity: WebViewIdentity? = null,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): Boolean {
        // Only the listed stuck reasons count; a null, blank or unlisted reason always gives
        // false.
        if (reason.isNullOrBlank() || reason !in LegacyWebViewGateConstants.STUCK_REASONS) return false
        if (isLegacyCandidate(identity)) return true
        // Vendor WebViews get the offer only when the web layer never started, not on a mount
        // failure.
        return reason == "web_never_started" &&
            identity != null &&
            isVendorModernWebViewPackage(identity.packageName) &&
            sdkInt in 1..LegacyWebViewGateConstants.MAX_HUAWEI_LEGACY_OFFER_SDK
    }

    private fun isVendorModernWebViewPackage(packageName: String): Boolean {
        // The match ignores case and accepts any substring, so "com.Huawei.webview" and
        // "com.hihonor.webview" both count.
        val lower = packageName.lowercase()
        return lower.contains("huawei") || lower.contains("honor")
    }

    private fun PackageManager.packageInfoOrNull(packageName: String): PackageInfo? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                getPackageInfo(packageName, 0)
            }
        }.getOrNull()
    }

    private fun reflectCurrentWebViewPackageName(): String? =
        runCatching {
            val method = Class.forName("android.webkit.WebViewUpdateService")
                .getDeclaredMethod("getCurrentWebViewPackageName")
            method.isAccessible = true
            (method.invoke(null) as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }.getOrNull()

    private fun reflectLoadedPackageInfo(): PackageInfo? =
        runCatching {
            val method = Class.forName("android.webkit.WebViewFactory")
                .getDeclaredMethod("getLoadedPackageInfo")
            method.isAccessible = true
            method.invoke(null) as? PackageInfo
        }.getOrNull()

    private fun PackageInfo.toWebViewIdentity(): WebViewIdentity? {
        val pkg = packageName?.trim().orEmpty()
        val version = versionName?.trim().orEmpty()
        // An empty package name yields null so the caller moves on, while an empty version keeps
        // the identity with major null.
        if (pkg.isEmpty()) return null
        return WebViewIdentity(pkg, version, majorFromVersionName(version))
    }
}
