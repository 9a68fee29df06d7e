/*
 * Applies the page's chosen display mode natively: it sets AppCompat's default night mode and
 * paints the WebView, the decor view and, in some cases, the navigation bar with a checked
 * background colour. It saves the mode and colour to SharedPreferences so that reapplyBackground
 * can paint them again on a later start. The UI work runs on the main thread, and the call
 * resolves only after that work is done. navigationBarFollowsPage reports the navigation-bar flags
 * and whether the WebView's top is below the status bar. It can also register a one-shot layout
 * listener that emits webViewTopClear, and topClearWatch keeps that listener from being registered
 * twice.
 */
package com.briridor.miniphone

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * 把页面的显示模式落到宿主 WebView 与 decorView 上，并把背景色落盘，
 * 供 [reapplyBackground] 在启动时重新刷上。
 *
 * 这里还会调 [AppCompatDelegate.setDefaultNightMode]，让原生控件跟随同一显示模式。
 */
@CapacitorPlugin(name = "NativeDisplayMode")
class NativeDisplayModePlugin : Plugin() {

    /**
     * Opened on first use, and it uses the same PREFS_NAME file whose backgroundHex key
     * reapplyBackground reads.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @PluginMethod
    fun apply(call: PluginCall) {
        val preference = call.getString("preference")
        val effective = call.getString("effective")
        // A blank value counts as missing, so the call is rejected before any UI work is queued.
        if (preference.isNullOrBlank() || effective.isNullOrBlank()) {
            call.reject("preference and effective are required")
            return
        }
        // AppCompat 的三态：MODE_NIGHT_NO=浅，MODE_NIGHT_YES=深，MODE_NIGHT_FOLLOW_SYSTEM=跟随系统。
        // 未识别的 preference 按 effective 取深浅。
        val nightMode = when (preference) {
            "system" -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> if (effective == "dark") AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        }
        // Used when backgroundColor is absent or not #RRGGBB; for example, effective "dark" with
        // backgroundColor "red" gives "#1C1B19".
        val defaultFallback = if (effective == "dark") "#1C1B19" else "#FFFDF4"
        val backgroundHex = sanitizeColor(call.getString("backgroundColor")) ?: defaultFallback

        activity.runOnUiThread {
            // The mode is set only when it differs, because changing AppCompat's default night
            // mode makes it re-apply the mode to running activities.
            if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
                AppCompatDelegate.setDefaultNightMode(nightMode)
            }
            // On a parse failure the call is rejected and the lambda returns, so nothing is
            // painted or persisted.
            val color: Int = try {
                Color.parseColor(backgroundHex)
            } catch (_: IllegalArgumentException) {
                call.reject("invalid_background_color")
                return@runOnUiThread
            }

            // WebView 与 decorView 都刷成目标背景。
            bridge.webView.setBackgroundColor(color)
            activity.window.decorView.setBackgroundColor(color)
            // 导航栏同样压上不透明同色（页面不接管导航栏时）。
            paintSolidNavigationBar(activity.window, color)

            // getBoolean defaults to true, and only an explicit false skips saving; a null result
            // still persists.
            if (call.getBoolean("persist", true) != false) {
                prefs.edit()
                    .putString("preference", preference)
                    .putString("effective", effective)
                    .putString("backgroundHex", backgroundHex)
                    .putString("userId", call.getString("userId").orEmpty())
                    .apply()
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun clearCache(call: PluginCall) {
        // Once every key is removed, reapplyBackground does nothing until a later persisting
        // apply.
        prefs.edit().clear().apply()
        call.resolve()
    }

    @PluginMethod
    fun navigationBarFollowsPage(call: PluginCall) {
        val followsPage = AndroidEdgeToEdge.navigationBarFollowsPage()
        // Android 15+ 上页面不接管导航栏时，样式也按不跟页面处理。
        val styleFollowsPage = followsPage || Build.VERSION.SDK_INT < 35
        val webView = bridge?.webView
        val host = activity
        // With no WebView or activity, the top is reported as not clear and webViewTopPx is left
        // out.
        if (webView == null || host == null) {
            call.resolve(navigationChrome(followsPage, styleFollowsPage, webViewTopAlreadyClear = false))
            return
        }
        val read = Runnable {
            // 未 attach 时读不出位置，直接按"顶部未就绪"回报。
            val attached = webView.isAttachedToWindow
            val relocated = attached && webViewTopAlreadyClear(webView)
            // The watch is only requested while the top is not yet clear, so an already-clear
            // WebView gets no listener.
            if (call.getBoolean("watchTopClear", false) == true && !relocated) {
                watchWebViewTopClear(webView)
            }
            call.resolve(navigationChrome(followsPage, styleFollowsPage, relocated).also {
                if (attached) {
                    val loc = IntArray(2)
                    webView.getLocationOnScreen(loc)
                    // WebView 此刻在屏幕上的顶部位置。
                    it.put("webViewTopPx", loc[1])
                }
            })
        }
        // Runs inline on the main thread and is otherwise posted, so view position and insets are
        // always read on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) read.run() else host.runOnUiThread(read)
    }

    /**
     * 等 WebView 顶部落到状态栏之下后通知一次 `webViewTopClear`，随即移除监听。
     * 已在监听时不重复注册。
     */
    private fun watchWebViewTopClear(webView: View) {
        // Only one listener is kept; a second request while one is pending adds nothing.
        if (topClearWatch != null) return
        val listener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            if (!webViewTopAlreadyClear(view)) return@OnLayoutChangeListener
            // This removes the stored field, which holds the same listener that was added at
            // registration, before the event is sent.
            view.removeOnLayoutChangeListener(topClearWatch)
            topClearWatch = null
            notifyListeners("webViewTopClear", JSObject())
        }
        topClearWatch = listener
        webView.addOnLayoutChangeListener(listener)
    }

    private var topClearWatch: View.OnLayoutChangeListener? = null

    /**
     * Trims and upper-cases the input, so " #ffaa00 " becomes "#FFAA00"; null, "#FFF" or an
     * eight-digit alpha form give null.
     */
    private fun sanitizeColor(raw: String?): String? {
        val candidate = raw?.trim()?.uppercase().orEmpty()
        return if (candidate.matches(Regex("^#[0-9A-F]{6}$"))) candidate else null
    }

    companion object {
        private const val PREFS_NAME = "mp.nativeDisplayMode"

        private fun navigationChrome(followsPage: Boolean, styleFollowsPage: Boolean, webViewTopAlreadyClear: Boolean): JSObject =
            JSObject()
                .put("followsPage", followsPage)
                .put("styleFollowsPage", styleFollowsPage)
                .put("webViewTopAlreadyClear", webViewTopAlreadyClear)

        /**
         * 页面不接管导航栏且 API < 35 时，把导航栏（及其分隔线）刷成不透明的同色，
         * 并关闭对比度强制。
         */
        @JvmStatic
        fun paintSolidNavigationBar(window: Window, color: Int) {
            // This is the reverse of styleFollowsPage: painting happens only when the page does
            // not own the bar and the API is below 35.
            if (AndroidEdgeToEdge.navigationBarFollowsPage() || Build.VERSION.SDK_INT >= 35) return
            window.navigationBarColor = color
            if (Build.VERSION.SDK_INT >= 28) window.navigationBarDividerColor = color
            if (Build.VERSION.SDK_INT >= 29) window.isNavigationBarContrastEnforced = false
        }

        /**
         * 把落盘的背景色重新刷到 decorView 与 [contentView]（可为 null）上，并同步导航栏。
         * 没有合法的落盘色时什么也不做。
         */
        @JvmStatic
        fun reapplyBackground(activity: Activity, contentView: View?) {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val hex = prefs.getString("backgroundHex", null)?.trim().orEmpty()
            // Either letter case is accepted, and anything else, including the empty string after
            // clearCache, returns before parseColor runs.
            if (!hex.matches(Regex("^#[0-9A-Fa-f]{6}$"))) return
            val color = try {
                Color.parseColor(hex)
            } catch (_: IllegalArgumentException) {
                return
            }
            activity.window.decorView.setBackgroundColor(color)
            contentView?.setBackgroundColor(color)
            paintSolidNavigationBar(activity.window, color)
        }

        /**
         * WebView 顶部是否已在状态栏之下（允许 1px 误差）。
         */
        @JvmStatic
        fun webViewTopAlreadyClear(webView: View): Boolean {
            // Without root insets, for example before the view is attached, the top counts as not
            // clear.
            val insets = ViewCompat.getRootWindowInsets(webView) ?: return false
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            // 没有状态栏 inset 时无从判断，按未就绪处理。
            if (statusTop <= 0) return false
            val loc = IntArray(2)
            webView.getLocationOnScreen(loc)
            // The check allows 1px of slack: with statusTop 63, a WebView top at 62 still counts
            // as clear.
            return loc[1] >= statusTop - 1
        }
    }
}
