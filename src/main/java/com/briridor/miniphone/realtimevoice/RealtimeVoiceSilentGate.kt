/*
 * Decides whether realtime voice output should be skipped. It checks the ringer mode first and the
 * media stream volume second, and treats a missing context, a missing service or a failed read as
 * muted.
 */
package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.media.AudioManager

/**
 * 静音闸门：静音/震动模式或媒体音量为 0 时视为静音。
 */
object RealtimeVoiceSilentGate {
    /**
     * true=应跳过出声。无 context、取不到 AudioManager 或读取媒体音量失败时也返回 true。
     */
    fun isMuted(context: Context?): Boolean {
        val app = context?.applicationContext ?: return true
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return true
        val ringerMode = audio.ringerMode
        // Silent and vibrate both count as muted even when media volume is above zero, so the
        // volume is never read in those modes.
        if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
            ringerMode == AudioManager.RINGER_MODE_VIBRATE
        ) {
            return true
        }
        return try {
            audio.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0
        } catch (_: Exception) {
            true
        }
    }
}
