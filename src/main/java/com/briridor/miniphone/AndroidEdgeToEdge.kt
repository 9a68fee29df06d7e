/*
 * Gathers edge-to-edge window setup and a shared navigation-bar flag in one object. apply lets
 * content draw under the system bars, makes bar colors transparent below API 35, turns off the
 * navigation bar contrast scrim from API 29, and then asks the decor view to dispatch insets
 * again. contentDrawsBehindSystemBars decides from SDK level and legacy-asset mode whether that
 * layout is in effect.
 */
package com.briridor.miniphone

import android.graphics.Color
import android.os.Build
import android.view.Window
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat

/** Android 非遗留 WebView 入口的全沉浸基础设施。 */
object AndroidEdgeToEdge {
    const val EDGE_TO_EDGE_MIN_SDK = 33

    /** 页面是否延伸到导航栏之后。 */
    @Volatile
    private var pageBehindNavigationBar: Boolean = false

    @JvmStatic
    fun apply(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        ViewCompat.requestApplyInsets(window.decorView)
    }

    @JvmStatic
    fun navigationBarFollowsPage(): Boolean = pageBehindNavigationBar

    @JvmStatic
    fun setNavigationBarFollowsPage(follows: Boolean) {
        pageBehindNavigationBar = follows
    }

    @JvmStatic
    fun contentDrawsBehindSystemBars(sdkInt: Int, useLegacyWww: Boolean): Boolean {
        // E.g. SDK 33 with useLegacyWww false gives true; SDK 32, or legacy mode at any level,
        // gives false.
        return !useLegacyWww && sdkInt >= EDGE_TO_EDGE_MIN_SDK
    }
}
