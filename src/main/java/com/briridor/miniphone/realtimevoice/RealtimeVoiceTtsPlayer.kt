/*
 * Plays one TTS clip at a time and blocks the calling thread until the clip ends, is stopped,
 * fails or times out. playBinaryBlocking writes the bytes to a cache file. playFileBlocking posts
 * all MediaPlayer work to the main looper while the caller waits on a CountDownLatch in short
 * slices. Every end path runs stopInternal, which releases the player, gives up audio focus and
 * counts down the latch held in playLatchRef. A call made from the main thread would hold up its
 * own posted work until the timeout.
 */
package com.briridor.miniphone.realtimevoice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.briridor.miniphone.NotificationHelper
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class RealtimeVoiceTtsPlayer(context: Context) {
    private val appContext = context.applicationContext
    private val cacheDir = File(appContext.cacheDir, "realtime-voice-tts").apply { mkdirs() }
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * getAndSet in stopInternal lets only one caller release a given player instance.
     */
    private val playerRef = AtomicReference<MediaPlayer?>(null)
    /**
     * Latch of the playback in progress; stopInternal counts it down so the blocked caller wakes.
     */
    private val playLatchRef = AtomicReference<CountDownLatch?>(null)
    /**
     * Set when playback ends through stop() or cancellation, so playFileBlocking reports that end
     * as success rather than failure.
     */
    private val stopRequested = AtomicBoolean(false)
    /**
     * Read and written only by code that runs on the main looper.
     */
    private var focusRequest: AudioFocusRequest? = null

    companion object {
        private const val TAG = "RealtimeVoice"
    }

    fun playBinaryBlocking(
        turnId: String,
        audio: ByteArray,
        mimeType: String,
        timeoutSec: Long = 120,
        onBeforePlay: (() -> Unit)? = null,
        onAudibleStarted: (() -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ): Boolean {
        // Empty audio is refused before any file or player is touched.
        if (audio.isEmpty()) return false
        // Any MIME type not ending in "wav" is saved with an mp3 extension.
        val ext = if (mimeType.endsWith("wav")) "wav" else "mp3"
        val file = File(cacheDir, "rv-tts-$turnId.$ext")
        try {
            file.writeBytes(audio)
        } catch (e: Exception) {
            Log.e(TAG, "tts_write_fail ${e.message}")
            return false
        }
        return try {
            playFileBlocking(turnId, file, onBeforePlay, onAudibleStarted, isCancelled, timeoutSec)
        } finally {
            file.delete()
        }
    }

    /**
     * Only posts to the main looper; once that post runs, a blocked caller wakes and returns true
     * unless an error was recorded.
     */
    fun stop() {
        mainHandler.post {
            stopRequested.set(true)
            stopInternal()
        }
    }

    private fun playFileBlocking(
        turnId: String,
        file: File,
        onBeforePlay: (() -> Unit)?,
        onAudibleStarted: (() -> Unit)?,
        isCancelled: () -> Boolean,
        timeoutSec: Long,
    ): Boolean {
        val playDone = CountDownLatch(1)
        // These flags are written on the main looper and read by the caller after the latch;
        // countDown happens-before the return of await, so the caller sees those writes.
        var error = false
        var completed = false
        mainHandler.post {
            try {
                // Ends any earlier playback and wakes its waiting caller before the stop flag is
                // reset for this playback.
                stopInternal()
                stopRequested.set(false)
                // The latch is published after stopInternal, so that earlier countdown cannot
                // release this playback's latch.
                playLatchRef.set(playDone)
                onBeforePlay?.let {
                    try {
                        it()
                    } catch (e: Exception) {
                        Log.w(TAG, "tts_before_play ${e.message}")
                    }
                }
                // Cancellation is checked before focus, after prepare and after start; each hit
                // sets stopRequested, so the caller gets true and not a failure.
                if (isCancelled()) {
                    stopRequested.set(true)
                    stopInternal()
                    return@post
                }
                requestVoiceCommFocus()
                val mp = MediaPlayer().apply {
                    // The player is registered before setDataSource and prepare, so if either
                    // throws, stopInternal in the catch block releases it.
                    playerRef.set(this)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    setDataSource(file.absolutePath)
                    // The player was created on the main looper, so these callbacks arrive there.
                    // Completion sets completed. An error only stops playback, so the caller gets
                    // false.
                    setOnCompletionListener {
                        completed = true
                        stopInternal()
                    }
                    setOnErrorListener { _, _, _ ->
                        stopInternal()
                        true
                    }
                    prepare()
                }
                if (isCancelled()) {
                    stopRequested.set(true)
                    stopInternal()
                    return@post
                }
                mp.setVolume(1f, 1f)
                mp.start()
                onAudibleStarted?.let {
                    try {
                        it()
                    } catch (e: Exception) {
                        Log.w(TAG, "tts_audible_cb ${e.message}")
                    }
                }
                if (isCancelled()) {
                    stopRequested.set(true)
                    stopInternal()
                }
            } catch (e: Exception) {
                Log.e(TAG, "tts_play_fail ${e.message}")
                // Any exception marks the result as failed, and stopInternal still counts down the
                // latch.
                error = true
                stopInternal()
            }
        }
        val awaited = try {
            awaitPlayLatch(playDone, timeoutSec, isCancelled)
        } finally {
            // Clears the shared reference only while it still holds this latch, so a newer
            // playback's latch stays untouched.
            playLatchRef.compareAndSet(playDone, null)
        }
        // On timeout the player is stopped on the main looper, with a wait of at most 2 seconds
        // for that, and false is returned either way.
        if (!awaited) {
            Log.w(TAG, "tts_timeout turnId=$turnId")
            val stopDone = CountDownLatch(1)
            mainHandler.post {
                stopInternal()
                stopDone.countDown()
            }
            try {
                stopDone.await(2, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            return false
        }
        // A natural end gives true. An error callback leaves both flags false, which gives false.
        // A stop() gives true unless error was set.
        return !error && (completed || stopRequested.get())
    }

    private fun awaitPlayLatch(
        playDone: CountDownLatch,
        timeoutSec: Long,
        isCancelled: () -> Boolean,
    ): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSec)
        while (true) {
            // Each slice checks for cancellation and turns it into an asynchronous stop(). The
            // loop keeps waiting for the latch that this stop releases.
            if (isCancelled()) stop()
            val remainingNanos = deadline - System.nanoTime()
            if (remainingNanos <= 0L) return false
            // Slices are clamped to 1..50 ms: 30 ms left gives 30, 0.4 ms left gives 0 from
            // toMillis and becomes 1, and the 120 s default mostly gives 50.
            val slice = TimeUnit.NANOSECONDS.toMillis(remainingNanos).coerceAtLeast(1L).coerceAtMost(50L)
            if (playDone.await(slice, TimeUnit.MILLISECONDS)) return true
        }
    }

    private fun requestVoiceCommFocus() {
        try {
            // Focus is requested only on API 26 and later. Failures are swallowed, so playback
            // goes ahead without focus. The focus-change listener is empty, so losing focus
            // neither pauses nor stops playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val req = NotificationHelper.createAudioFocusRequestBuilder()
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    )
                    .setOnAudioFocusChangeListener { }
                    .build()
                // Kept so abandonFocus releases this same request.
                focusRequest = req
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(req)
            }
        } catch (_: Exception) {
        }
    }

    private fun abandonFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest?.let { req ->
                    @Suppress("DEPRECATION")
                    audioManager.abandonAudioFocusRequest(req)
                }
            }
        } catch (_: Exception) {
        }
        // Cleared even on older versions or when abandoning threw, so a repeated call does
        // nothing.
        focusRequest = null
    }

    /**
     * Idempotent: a second call finds no player, no focus request and no latch.
     */
    private fun stopInternal() {
        try {
            val mp = playerRef.getAndSet(null)
            if (mp != null) {
                try {
                    // Listeners are detached before stop and release, so this player's callbacks
                    // no longer reach this class.
                    mp.setOnCompletionListener(null)
                    mp.setOnErrorListener(null)
                } catch (_: Exception) {
                }
                try {
                    mp.stop()
                } catch (_: Exception) {
                }
                // If release throws, the outer catch absorbs it, and focus and the latch are still
                // handled below.
                mp.release()
            }
        } catch (_: Exception) {
        }
        abandonFocus()
        // Counting down comes last, so the caller wakes only after the player is released and
        // focus is dropped.
        playLatchRef.getAndSet(null)?.countDown()
    }
}
