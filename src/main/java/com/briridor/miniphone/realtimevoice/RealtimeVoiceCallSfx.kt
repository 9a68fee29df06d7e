/*
 * Plays one short call sound from a raw resource through MediaPlayer, choosing voice-communication
 * or media audio attributes depending on whether a call is active. play checks the mute gate, then
 * calls stop so the player field never holds more than one MediaPlayer, prepares synchronously and
 * starts. The completion listener and the failure path both return to stop, which clears the field
 * before stopping and releasing. No locking guards player.
 */
package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * 单点通话提示音播放器（res/raw 自带 mp3）。要求：
 *   - 与通话音频路由对齐：非通话用 USAGE_MEDIA，通话用 USAGE_VOICE_COMMUNICATION；
 *   - 播放完自动 stop / 自动清理 mediaPlayer；
 *   - 多次调用：先停掉旧的再开新的；
 *   - 静音时跳过本机外放。
 */
class RealtimeVoiceCallSfx(context: Context) {
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null

    /** 返回 true = 本地已起播；false = 静音跳过或资源/起播失败。 */
    fun play(kind: RealtimeVoiceCallSfxKind, inCall: Boolean): Boolean {
        if (RealtimeVoiceSilentGate.isMuted(appContext)) {
            Log.i(TAG, "call_sfx.muted_skip ${kind.wire}")
            return false
        }
        // Stopping before the resource check means a new request silences the previous sound even
        // if this request then fails.
        stop()
        val resId = kind.rawRes
        // A zero resource id is treated as having no sound, and the method returns false.
        if (resId == 0) {
            Log.e(TAG, "call_sfx.missing ${kind.wire}")
            return false
        }
        var afd: AssetFileDescriptor? = null
        return try {
            val mp = MediaPlayer()
            val attr =
                if (inCall) {
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                } else {
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                }
            mp.setAudioAttributes(attr)
            afd = appContext.resources.openRawResourceFd(resId)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // The descriptor is closed once setDataSource has read it, and it is set to null so
            // the catch block does not close it a second time.
            afd.close()
            afd = null
            mp.isLooping = false
            mp.setVolume(1f, 1f)
            // The identity check stops a late completion from an older player from tearing down a
            // newer one that has replaced it.
            mp.setOnCompletionListener { mpDone ->
                if (player === mpDone) stop()
            }
            // prepare is synchronous, so play blocks until the file is ready, and player is
            // assigned only after prepare succeeds.
            mp.prepare()
            player = mp
            mp.start()
            Log.i(TAG, "call_sfx.play ${kind.wire} inCall=${if (inCall) 1 else 0}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "call_sfx.error ${kind.wire} ${e.message}")
            runCatching { afd?.close() }
            stop()
            false
        }
    }

    fun stop() {
        val mp = player ?: return
        // The field is cleared first so the completion listener's identity check and any reentrant
        // call see no player.
        player = null
        try {
            mp.setOnCompletionListener(null)
            mp.stop()
        } catch (_: Exception) {
        }
        runCatching { mp.release() }
    }

    companion object {
        private const val TAG = "RealtimeVoice"
    }
}
