package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.briridor.miniphone.R

/**
 * 主叫侧等待接听时的回铃音：循环播放，纯本地。
 */
class RealtimeVoiceRingback(context: Context) {
    private val appContext = context.applicationContext
    private var player: MediaPlayer? = null

    @Volatile
    var playing: Boolean = false
        private set

    fun start() {
        // Unlike the call sounds, stop() runs before the mute check, so a muted start still
        // silences a previous ringback.
        stop()
        if (RealtimeVoiceSilentGate.isMuted(appContext)) {
            Log.i(TAG, "ringback.muted_skip")
            return
        }
        val resId = R.raw.voice_call_ringback
        if (resId == 0) {
            Log.e(TAG, "ringback.missing_raw")
            return
        }
        var afd: AssetFileDescriptor? = null
        try {
            val mp = MediaPlayer()
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            afd = appContext.resources.openRawResourceFd(resId)
            mp.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            afd = null
            // The sound loops until stop(); no completion listener is needed.
            mp.isLooping = true
            mp.setVolume(1f, 1f)
            mp.prepare()
            player = mp
            // playing is set just before start(). If start() throws, the stop() in the catch block
            // resets it to false.
            playing = true
            mp.start()
            Log.i(TAG, "ringback.start")
        } catch (e: Exception) {
            Log.e(TAG, "ringback.start_fail ${e.message}")
            runCatching { afd?.close() }
            stop()
        }
    }

    fun stop() {
        // playing is cleared even when no player exists, so the flag never stays true after
        // stop().
        playing = false
        val mp = player ?: return
        player = null
        runCatching { mp.stop() }
        runCatching { mp.release() }
        Log.i(TAG, "ringback.stop")
    }

    companion object {
        private const val TAG = "RealtimeVoice"
    }
}
