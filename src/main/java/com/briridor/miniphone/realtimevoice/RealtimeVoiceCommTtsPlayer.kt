/*
 * Plays TTS audio on a call's audio session by handing decoding and AudioTrack streaming to
 * RealtimeVoiceTtsDecoder, and shares two atomics with it. activeTrack holds the current track so
 * that stop, called from another thread, can take it and release it at once, while stopRequested
 * tells the decoder loop to end.
 */
package com.briridor.miniphone.realtimevoice

import android.media.AudioTrack
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * 通话会话上的 TTS 播放：经 [RealtimeVoiceTtsDecoder] 以 [AudioTrack] 流式播放。
 */
class RealtimeVoiceCommTtsPlayer(private val cacheDir: File) {

    private val activeTrack = AtomicReference<AudioTrack?>(null)
    private val stopRequested = AtomicBoolean(false)

    /**
     * 阻塞播放；须在工作线程调用。
     * 音频为空或 [audioSessionId] 无效时直接返回 false；[stop] 可提前中止。
     */
    fun playCommBlocking(
        turnId: String,
        audio: ByteArray,
        mimeType: String,
        audioSessionId: Int,
        timeoutSec: Long = 120L,
        onBeforePlay: (() -> Unit)? = null,
        onAudibleStarted: (() -> Unit)? = null,
        onPcmWritten: ((ByteArray, Int) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): Boolean {
        if (audio.isEmpty() || audioSessionId <= 0) return false
        // The flag is reset on every play so that a stop from an earlier turn does not abort this
        // one.
        stopRequested.set(false)
        return RealtimeVoiceTtsDecoder.playStreamingComm(
            audio,
            mimeType,
            cacheDir,
            audioSessionId,
            activeTrack,
            stopRequested,
            isCancelled,
            onBeforePlay,
            onAudibleStarted,
            onPcmWritten,
        )
    }

    fun stop() {
        // The flag is set before the track is released so the decoder loop can see the stop, and
        // getAndSet ensures only one caller receives the track.
        stopRequested.set(true)
        RealtimeVoiceTtsDecoder.releaseTrackImmediate(activeTrack.getAndSet(null))
    }
}
