/*
 * Stateless helpers for connection diagnostics: device and app version fields, a default set of
 * microphone and AEC fields, mapping a raw error code to a stage, readable names for audio device
 * types, and the AEC degrade rule.
 */
package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.media.AudioDeviceInfo
import android.os.Build

/**
 * 建联诊断字段：设备信息、麦克风默认字段与错误码所属阶段。
 */
object RealtimeVoiceConnectDiag {

    fun deviceFields(context: Context): Map<String, Any?> {
        val pm = context.packageManager
        val pkg = context.packageName
        var versionName = ""
        var versionCode = 0L
        // Failures in the version lookup are ignored, which leaves versionName empty and
        // versionCode 0 in the returned map.
        try {
            val info = pm.getPackageInfo(pkg, 0)
            versionName = info.versionName ?: ""
            // API 28 and later use longVersionCode; older levels widen the int versionCode.
            versionCode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    @Suppress("DEPRECATION")
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
        } catch (_: Exception) {}
        return mapOf(
            "manufacturer" to (Build.MANUFACTURER ?: ""),
            "brand" to (Build.BRAND ?: ""),
            "model" to (Build.MODEL ?: ""),
            "device" to (Build.DEVICE ?: ""),
            "sdkInt" to Build.VERSION.SDK_INT,
            "release" to (Build.VERSION.RELEASE ?: ""),
            "versionName" to versionName,
            "versionCode" to versionCode,
            "packageName" to pkg,
        )
    }

    /**
     * Returns every microphone key set to false, 0 or an empty string.
     */
    fun emptyMicFields(): Map<String, Any?> =
        mapOf(
            "aecAvailable" to false,
            "aecCreated" to false,
            "aecEnabled" to false,
            "aecVerified" to false,
            "aecDegraded" to false,
            "audioRecordState" to 0,
            "recordingState" to 0,
            "minBuf" to 0,
            "startError" to "",
        )

    /**
     * The code is trimmed before matching, so " mic_busy " gives "mic_lock". An empty code gives
     * "ok" and any unlisted code gives "unknown". Several codes share the "audio_route" stage and
     * the "audiorecord_start" stage.
     */
    fun stageOf(rawCode: String): String =
        when (rawCode.trim()) {
            "voice_call_owner_required",
            "voice_call_owner_stale",
            "voice_call_owner_missing",
            -> "owner"
            "voice_session_start_aborted" -> "startup_epoch"
            "microphone_permission_denied", "mic_busy" -> "mic_lock"
            "no_context", "no_activity" -> "audio_route"
            "playback_listen_mode_invalid", "playback_mode_apply_failed" -> "audio_route"
            "aec_voice_processing_not_verified", "aec" -> "aec"
            "audiorecord_create", "audiorecord_create_fail" -> "audiorecord_create"
            "audiorecord_fail", "audiorecord_bad_buf", "audiorecord_not_init" -> "audiorecord_start"
            "audiorecord_start_timeout", "audiorecord_restart_timeout", "audiorecord_start" -> "audiorecord_start"
            "voice_duplex_not_verified" -> "duplex"
            "" -> "ok"
            else -> "unknown"
        }

    /**
     * A type without its own branch, say n, yields "TYPE_n".
     */
    fun typeName(type: Int): String =
        when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE_HEADSET"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE_SPEAKER"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB_HEADSET"
            else -> "TYPE_$type"
        }

    /** 非隔离路由且 AEC 未验证时视为降级。 */
    fun isAecTicketDegrade(isolatedRoute: Boolean, aecVerified: Boolean): Boolean {
        // Worked cases: an isolated route gives false whatever the AEC state; a non-isolated route
        // gives true when AEC is unverified and false when it is verified.
        if (isolatedRoute) return false
        return !aecVerified
    }
}
