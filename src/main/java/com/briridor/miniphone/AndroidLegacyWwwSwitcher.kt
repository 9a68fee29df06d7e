/*
 * Switches the web container between the mainstream asset folder and the legacy one, recorded as
 * useLegacyWww in its own preferences file. Every switch also resets the Capgo hot-update
 * preferences to the builtin bundle, and each write is committed synchronously and read back
 * before it counts as done. enableAndReload and disableAndReturnToMainstream act on a running
 * activity and return a message on failure or null on success. prepareColdStart runs at startup,
 * asks LegacyWebViewGate whether legacy mode should hold or start, and drops the flag whenever
 * legacy assets or the reset fail.
 */
package com.briridor.miniphone

import android.app.Activity
import android.content.Context
import com.getcapacitor.BridgeActivity

/**
 * 主通道 / 输入法兼容模式切换：
 * - 写入 SharedPreferences "mp.startupRecovery" 的 useLegacyWww；
 * - 通过 BridgeActivity.bridge.setServerAssetPath() 即时切 asset target（无需重启进程）。
 */
object AndroidLegacyWwwSwitcher {
    private const val PREFS = "mp.startupRecovery"
    const val USE_LEGACY_WWW = "useLegacyWww"
    const val ASSET_PATH = "public-legacy"
    const val MAINSTREAM_ASSET_PATH = "public"

    /** 切回主通道；成功返回 null，失败返回提示文案。 */
    fun disableAndReturnToMainstream(activity: Activity): String? {
        return try {
            // The hot-update reset runs before the flag write, so if it fails legacy mode is left
            // unchanged.
            if (!clearCapgoHotUpdateState(activity)) return "切换失败，请重试"
            if (!writeLegacyPref(activity, false)) return "切换失败，请重试"
            val bridge = (activity as? BridgeActivity)?.bridge
            if (bridge != null) {
                // Points the bridge at public only when its index.html is bundled; otherwise the
                // bridge reloads with its current path.
                if (assetIndexExists(activity, MAINSTREAM_ASSET_PATH)) {
                    bridge.setServerAssetPath(MAINSTREAM_ASSET_PATH)
                } else {
                    bridge.reload()
                }
            } else {
                activity.recreate()
            }
            null
        } catch (_: Exception) {
            "切换失败，请重试"
        }
    }

    /** 启用兼容模式并重建 Activity；成功返回 null，失败返回提示文案。 */
    fun enableAndReload(activity: Activity): String? {
        // Checked before any write, so nothing changes when the legacy bundle is absent.
        if (!assetIndexExists(activity, ASSET_PATH)) return "兼容资源缺失，请重装应用后重试"
        return try {
            if (!writeLegacyPref(activity, true)) return "启用失败，请重试"
            // A failed reset rolls the flag back to false before reporting failure.
            if (!clearCapgoHotUpdateState(activity)) {
                clearLegacyPref(activity)
                return "启用失败，请重试"
            }
            if (!isEnabled(activity)) return "启用失败，请重试"
            activity.recreate()
            null
        } catch (_: Exception) {
            clearLegacyPref(activity)
            "启用失败，请重试"
        }
    }

    fun prepareColdStart(context: Context): Boolean {
        // Taken once so both gate checks below judge the same snapshot.
        val gateSnapshot = LegacyWebViewGate.currentWebView(context)
        if (isEnabled(context)) {
            // Legacy flag is set but the gate no longer keeps it: hot-update state is reset, the
            // flag is cleared and false is returned.
            if (!LegacyWebViewGate.shouldRemainOnLegacyWww(gateSnapshot)) {
                clearCapgoHotUpdateState(context)
                clearLegacyPref(context)
                return false
            }
            return prepareLegacyAssetLoad(context)
        }
        if (!LegacyWebViewGate.shouldAutoLoadLegacyWwwOnColdStart(gateSnapshot)) return false
        if (!writeLegacyPref(context, true)) return false
        return prepareLegacyAssetLoad(context)
    }

    fun isEnabled(context: Context): Boolean {
        return context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(USE_LEGACY_WWW, false)
    }

    private fun prepareLegacyAssetLoad(context: Context): Boolean {
        if (!assetIndexExists(context, ASSET_PATH)) {
            clearLegacyPref(context)
            return false
        }
        if (!clearCapgoHotUpdateState(context)) {
            clearLegacyPref(context)
            return false
        }
        return true
    }

    /**
     * Opening and closing index.html is the existence test; any exception, including a missing
     * file, means absent.
     */
    private fun assetIndexExists(context: Context, assetDir: String): Boolean {
        return try {
            context.assets.open("$assetDir/index.html").close()
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun clearLegacyPref(context: Context): Boolean = writeLegacyPref(context, false)

    /** 同步清空 Capgo 热更状态并回读校验。 */
    private fun clearCapgoHotUpdateState(context: Context): Boolean {
        return try {
            val prefs = context.applicationContext
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            // Sets the fallback to builtin, removes any pending next and preview fallback entries
            // and empties serverBasePath; the checks after commit confirm each of these took
            // effect.
            val committed = prefs.edit()
                .putString(CapgoHotUpdatePrefsConstants.FALLBACK_VERSION, CapgoHotUpdatePrefsConstants.BUILTIN_ID)
                .remove(CapgoHotUpdatePrefsConstants.NEXT_VERSION)
                .putString("serverBasePath", "")
                .remove(CapgoHotUpdatePrefsConstants.PREVIEW_FALLBACK_VERSION)
                .commit()
            committed &&
                !prefs.contains(CapgoHotUpdatePrefsConstants.NEXT_VERSION) &&
                prefs.getString(CapgoHotUpdatePrefsConstants.FALLBACK_VERSION, null) ==
                    CapgoHotUpdatePrefsConstants.BUILTIN_ID &&
                prefs.getString("serverBasePath", null).isNullOrEmpty()
        } catch (_: Exception) {
            false
        }
    }

    private fun writeLegacyPref(context: Context, enabled: Boolean): Boolean {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // 同步提交并回读校验。
            prefs.edit().putBoolean(USE_LEGACY_WWW, enabled).commit() &&
                prefs.getBoolean(USE_LEGACY_WWW, !enabled) == enabled
        } catch (_: Exception) {
            false
        }
    }
}
