/*
 * Wraps NativeM4aRecorder for the speech plugin's cloud_file mode, with a fixed file prefix and
 * fixed duration limits, and copies the recorder's stop result into this class's own StopResult.
 * The companion shares that prefix and minimum duration with code outside, which can then check a
 * recorded file against the same rules without knowing the prefix.
 */
package com.briridor.miniphone

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Android 端语音按住录音器：复用 [NativeM4aRecorder]，对外保持原 API。
 */
class NativeSpeechHoldRecorder(
    private val context: Context
) {
    /**
     * Limits given to the recorder are MIN_DURATION_MS 400 and MAX_DURATION_MS 65 000.
     * isUsableRecording passes the same minimum, so recording and later checks use one threshold.
     */
    private val recorder = NativeM4aRecorder(
        context = context,
        filePrefix = FILE_PREFIX,
        maxDurationMs = MAX_DURATION_MS,
        minimumDurationMs = MIN_DURATION_MS
    )

    data class StopResult(
        val file: File?,
        val durationMs: Long,
        val mimeType: String,
        val filename: String?
    )

    fun cancel() {
        recorder.abort()
    }

    val isRunning: Boolean
        get() = recorder.isRunning

    fun pollNormalizedLevel(): Double {
        return recorder.pollNormalizedLevel()
    }

    @Throws(IOException::class)
    fun start() {
        // cleanupManagedFiles runs before start, so it has already run even when start then
        // throws.
        recorder.cleanupManagedFiles()
        recorder.start()
    }

    fun stop(): StopResult {
        val result = recorder.stop()
        return StopResult(
            file = result.file,
            durationMs = result.durationMs,
            mimeType = result.mimeType,
            filename = result.filename
        )
    }

    companion object {
        const val MIME = "audio/mp4"
        const val MIN_DURATION_MS = 400L
        const val MAX_DURATION_MS = 65_000

        private const val FILE_PREFIX = "wechat-voice-"

        /**
         * Delegates with this class's 400 ms minimum, the same value the recorder was built with.
         */
        fun isUsableRecording(durationMs: Long, fileLength: Long): Boolean {
            return NativeM4aRecorder.isUsableRecording(durationMs, fileLength, MIN_DURATION_MS)
        }

        /**
         * Requires an existing regular file; a directory or missing path fails even when its name
         * matches.
         */
        fun isManagedVoiceFile(file: File): Boolean {
            return file.isFile && isManagedVoiceFileName(file.name)
        }

        fun isManagedVoiceFileName(name: String): Boolean {
            return NativeM4aRecorder.isManagedFileName(name, FILE_PREFIX)
        }
    }
}
