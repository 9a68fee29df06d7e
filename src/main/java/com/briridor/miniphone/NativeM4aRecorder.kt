/*
 * Records mono AAC audio from the microphone into an MPEG-4 file in the app cache directory
 * through MediaRecorder, and tracks recorded time without the paused spans. start() aborts any
 * earlier session and then configures and starts a new recorder. pause() and resume() update the
 * pause bookkeeping, and stop() or abort() both tear the session down through releaseRecorder.
 * stop() keeps the file only if the recorder finalised it and it passes the duration and size
 * check, while abort() always deletes it. A non-null recorder field marks a running session, and
 * pause() and resume() throw when there is none.
 */
package com.briridor.miniphone

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * The max-duration listener only invokes onMaxDurationReached; the recorder field stays set until
 * the caller calls stop() or abort().
 */
class NativeM4aRecorder(
  private val context: Context,
  private val filePrefix: String,
  private val maxDurationMs: Int,
  private val minimumDurationMs: Long = 0L,
  private val onMaxDurationReached: (() -> Unit)? = null,
) {
  /**
   * For a rejected recording, file and filename are null and byteSize is 0, but durationMs still
   * holds the measured time.
   */
  data class StopResult(
    val file: File?,
    val durationMs: Long,
    val mimeType: String,
    val filename: String?,
    val byteSize: Long,
  )

  private var recorder: MediaRecorder? = null
  private var outputFile: File? = null
  /**
   * A value of 0 means no session has started, and elapsedDurationMs then returns 0.
   */
  private var startedAtMs: Long = 0
  private var pausedAtMs: Long = 0
  private var totalPausedMs: Long = 0
  private var paused = false

  val isRunning: Boolean
    get() = recorder != null

  val isPaused: Boolean
    get() = isRunning && paused

  @Throws(IOException::class)
  fun start() {
    // Discards any running session and deletes its file, so calling start() twice never leaks a
    // recorder.
    abort()
    // The random UUID keeps names unique, and the prefix and suffix let cleanupManagedFiles
    // recognise the file later.
    val file = File(context.cacheDir, "${filePrefix}${UUID.randomUUID()}$FILE_SUFFIX")
    // The Context constructor exists only from API 31 (S); older devices use the deprecated
    // no-argument constructor.
    val nextRecorder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        MediaRecorder(context)
      } else {
        @Suppress("DEPRECATION")
        MediaRecorder()
      }
    outputFile = file
    try {
      // MediaRecorder requires the source, then the output format, then the encoder, all before
      // prepare().
      nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      nextRecorder.setAudioChannels(1)
      nextRecorder.setAudioSamplingRate(SAMPLE_RATE)
      nextRecorder.setAudioEncodingBitRate(BIT_RATE)
      nextRecorder.setMaxDuration(maxDurationMs)
      nextRecorder.setOnInfoListener { _, what, _ ->
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
          onMaxDurationReached?.invoke()
        }
      }
      nextRecorder.setOutputFile(file.absolutePath)
      nextRecorder.prepare()
      nextRecorder.start()
      // The recorder is stored only after start() succeeds, so isRunning stays false when setup
      // throws.
      recorder = nextRecorder
      startedAtMs = System.currentTimeMillis()
      totalPausedMs = 0
      pausedAtMs = 0
      paused = false
    } catch (error: Exception) {
      // Release errors are swallowed so that the original setup error is the one rethrown.
      try {
        nextRecorder.release()
      } catch (_: Throwable) {
      }
      outputFile = null
      file.delete()
      throw error
    }
  }

  fun stop(): StopResult {
    // Measured before release, because releaseRecorder clears paused and pausedAtMs, and an open
    // pause would then count as recorded time.
    val durationMs = elapsedDurationMs()
    val currentFile = outputFile
    val finalised = releaseRecorder(stopBeforeRelease = true)
    outputFile = null
    // A missing file yields 0 bytes, which always fails isUsableRecording.
    val byteSize = if (currentFile?.isFile == true) currentFile.length() else 0L
    // A recording that is too short, empty or not finalised by the recorder is deleted and reported
    // with a null file and zero bytes, but the measured duration is kept.
    if (!finalised || !isUsableRecording(durationMs, byteSize, minimumDurationMs)) {
      currentFile?.delete()
      return StopResult(
        file = null,
        durationMs = durationMs,
        mimeType = MIME,
        filename = null,
        byteSize = 0L,
      )
    }
    return StopResult(
      file = currentFile,
      durationMs = durationMs,
      mimeType = MIME,
      filename = currentFile?.name,
      byteSize = byteSize,
    )
  }

  fun abort() {
    val currentFile = outputFile
    releaseRecorder(stopBeforeRelease = true)
    outputFile = null
    currentFile?.delete()
  }

  /**
   * Deletes every cache file matching the prefix and suffix, including the file of a session that
   * is still running.
   */
  fun cleanupManagedFiles() {
    context.cacheDir?.listFiles()?.forEach { file ->
      if (file.isFile && isManagedFileName(file.name, filePrefix)) {
        file.delete()
      }
    }
  }

  fun pause() {
    val currentRecorder = recorder ?: throw IllegalStateException("audio_recorder_not_recording")
    // Calling pause() while already paused does nothing, and resume() behaves the same way when
    // not paused.
    if (paused) return
    currentRecorder.pause()
    pausedAtMs = System.currentTimeMillis()
    paused = true
  }

  fun resume() {
    val currentRecorder = recorder ?: throw IllegalStateException("audio_recorder_not_recording")
    if (!paused) return
    currentRecorder.resume()
    // The max guard stops a wall clock that moved backwards from producing a negative pause.
    totalPausedMs += max(0L, System.currentTimeMillis() - pausedAtMs)
    pausedAtMs = 0
    paused = false
  }

  fun pollNormalizedLevel(): Double {
    val amplitude =
      try {
        recorder?.maxAmplitude ?: 0
      } catch (_: Throwable) {
        0
      }
    // maxAmplitude is a 16-bit peak, so dividing by 32767 gives 0 to 1; for example, 16384 gives
    // about 0.5.
    return min(1.0, max(0.0, amplitude.toDouble() / 32767.0))
  }

  /**
   * Example: started at 10000, 2000 of closed pauses, paused again since 15000, now 16000: 16000 -
   * 10000 - 2000 - 1000 = 3000.
   */
  private fun elapsedDurationMs(nowMs: Long = System.currentTimeMillis()): Long {
    if (startedAtMs <= 0) return 0
    val openPauseMs = if (paused) max(0L, nowMs - pausedAtMs) else 0L
    return max(0L, nowMs - startedAtMs - totalPausedMs - openPauseMs)
  }

  /** Returns false when the recorder's stop() failed, which leaves its file not finalised. */
  private fun releaseRecorder(stopBeforeRelease: Boolean): Boolean {
    // With no session there is nothing to finalise, so the result is true.
    val currentRecorder = recorder ?: return true
    // Cleared first so the session counts as ended even if stop() or release() throw.
    recorder = null
    // stop() throws when no audio was captured. Errors are caught and reported so that release()
    // always runs.
    var finalised = true
    if (stopBeforeRelease) {
      try {
        currentRecorder.stop()
      } catch (_: Throwable) {
        finalised = false
      }
    }
    try {
      currentRecorder.release()
    } catch (_: Throwable) {
    }
    paused = false
    pausedAtMs = 0
    return finalised
  }

  companion object {
    const val MIME = "audio/mp4"
    const val FILE_SUFFIX = ".m4a"
    const val SAMPLE_RATE = 16000
    const val BIT_RATE = 48000

    fun isManagedFileName(name: String, prefix: String): Boolean {
      return name.startsWith(prefix) && name.endsWith(FILE_SUFFIX)
    }

    fun sanitizeMaxDurationMs(
      requestedMs: Int?,
      defaultMs: Int,
      maximumMs: Int,
    ): Int {
      // Example: requestedMs null, defaultMs 60000 and maximumMs 30000 give 30000, and a request
      // of 500 gives 1000; coerceIn throws when maximumMs is below 1000.
      return (requestedMs ?: defaultMs).coerceIn(1000, maximumMs)
    }

    fun isUsableRecording(durationMs: Long, fileLength: Long, minimumDurationMs: Long): Boolean {
      // With a minimum of 0, any non-empty file passes.
      return durationMs >= minimumDurationMs && fileLength > 0
    }
  }
}
