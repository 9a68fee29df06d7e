/*
 * Bridges JavaScript to NativeM4aRecorder for microphone recording to M4A files in the cache
 * directory. start checks permission, then on the main-thread handler claims the microphone
 * through MicrophoneOwnershipCoordinator and starts recording, while a repeating tick emits
 * audioLevel events. stop, the safety-cap callback and abort each clear the recorder and release
 * the claim. A recording ended by the cap waits in completedResult until the next stop returns it.
 * readAudioFile and deleteAudioFile touch only files that managedFile accepts.
 */
package com.briridor.miniphone

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.lang.ref.WeakReference

@CapacitorPlugin(
    name = "NativeAudioRecorder",
    permissions = [
        Permission(
            alias = "microphone",
            strings = [Manifest.permission.RECORD_AUDIO],
        ),
    ],
)
class NativeAudioRecorderPlugin : Plugin() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by a successful start, and cleared by stop, the cap handler or abort.
     */
    private var recorder: NativeM4aRecorder? = null
    /**
     * Holds a recording finished by the cap until stop hands it out; a new start or abort deletes
     * its file instead.
     */
    private var completedResult: NativeM4aRecorder.StopResult? = null
    private var levelTick: Runnable? = null
    /**
     * True only between a successful tryAcquire and releaseMicrophone, so each claim is released
     * at most once.
     */
    private var ownsMicrophone = false

    override fun load() {
        // The static weak reference lets prepareForWebRuntimeRecovery reach the live instance
        // without keeping it alive.
        instanceRef = WeakReference(this)
        // A recorder is built here only to run its managed-file cleanup before any recording
        // starts.
        NativeM4aRecorder(context, FILE_PREFIX, MAX_MAX_DURATION_MS).cleanupManagedFiles()
    }

    override fun handleOnDestroy() {
        abortInternal()
        NativeM4aRecorder(context, FILE_PREFIX, MAX_MAX_DURATION_MS).cleanupManagedFiles()
        // Clears the shared reference only if it still points at this instance, so a newer
        // instance stays reachable.
        if (instanceRef.get() === this) {
            instanceRef.clear()
        }
        super.handleOnDestroy()
    }

    override fun handleOnPause() {
        // Pauses a running, unpaused recording when the host pauses; any failure is swallowed so
        // lifecycle handling continues.
        if (recorder?.isRunning == true && recorder?.isPaused == false) {
            runCatching { recorder?.pause() }
        }
        super.handleOnPause()
    }

    @PluginMethod
    fun capabilities(call: PluginCall) {
        call.resolve(
            JSObject()
                .put("available", true)
                .put("mimeType", "audio/mp4")
                .put("supportsPause", true)
                .put("defaultMaxDurationMs", DEFAULT_MAX_DURATION_MS)
                .put("maximumMaxDurationMs", MAX_MAX_DURATION_MS),
        )
    }

    @PluginMethod
    fun start(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            // Recording starts on the main handler, the same thread that runs the cap callback and
            // the level ticks.
            handler.post { startRecording(call) }
        } else {
            // Without the permission, the user is prompted and the flow continues in
            // startPermissionCallback.
            requestPermissionForAlias("microphone", call, "startPermissionCallback")
        }
    }

    @PermissionCallback
    private fun startPermissionCallback(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            handler.post { startRecording(call) }
        } else {
            call.reject("audio_recorder_permission_denied")
        }
    }

    private fun startRecording(call: PluginCall) {
        // A second start while recording is refused before the claim is touched.
        if (recorder?.isRunning == true) {
            call.reject("audio_recorder_active")
            return
        }
        // Fails when another feature already holds the microphone.
        if (!MicrophoneOwnershipCoordinator.tryAcquire(MicrophoneOwnershipCoordinator.Owner.audioRecorder)) {
            call.reject("microphone_busy")
            return
        }
        ownsMicrophone = true
        // Starting discards any cap-finished recording that stop never returned.
        completedResult?.file?.delete()
        completedResult = null

        try {
            // The sanitized value is what start reports back to JavaScript.
            val maxDurationMs = NativeM4aRecorder.sanitizeMaxDurationMs(
                call.getInt("maxDurationMs"),
                DEFAULT_MAX_DURATION_MS,
                MAX_MAX_DURATION_MS,
            )
            recorder = NativeM4aRecorder(
                context = context,
                filePrefix = FILE_PREFIX,
                maxDurationMs = MAX_MAX_DURATION_MS,
                onMaxDurationReached = { handler.post { finishAtSafetyCap() } },
            ).also { it.start() }
            // The static flag lets isRecordingActive answer without the instance.
            active = true
            startLevelTicks()
            call.resolve(JSObject().put("maxDurationMs", maxDurationMs))
        } catch (error: Exception) {
            // On failure the claim is released and recorder state cleared before the call is
            // rejected.
            abortInternal()
            call.reject("audio_recorder_start_failed", error)
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // A cap-finished recording is returned once, before the live recorder is checked.
        completedResult?.let {
            completedResult = null
            resolveStop(call, it)
            return
        }
        val activeRecorder = recorder
        if (activeRecorder == null || !activeRecorder.isRunning) {
            call.reject("audio_recorder_not_recording")
            return
        }
        // recorder is cleared before stopping, so a queued cap callback finds nothing to finish.
        recorder = null
        stopLevelTicks()
        val result = activeRecorder.stop()
        // The claim is released only after the recorder has stopped.
        releaseMicrophone()
        resolveStop(call, result)
    }

    @PluginMethod
    fun pause(call: PluginCall) {
        val activeRecorder = recorder
        if (activeRecorder == null || !activeRecorder.isRunning) {
            call.reject("audio_recorder_not_recording")
            return
        }
        try {
            activeRecorder.pause()
            call.resolve()
        } catch (error: UnsupportedOperationException) {
            call.reject("audio_recorder_pause_unsupported", error)
        } catch (error: Exception) {
            call.reject("audio_recorder_pause_failed", error)
        }
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        val activeRecorder = recorder
        if (activeRecorder == null || !activeRecorder.isRunning) {
            call.reject("audio_recorder_not_recording")
            return
        }
        try {
            activeRecorder.resume()
            call.resolve()
        } catch (error: UnsupportedOperationException) {
            call.reject("audio_recorder_pause_unsupported", error)
        } catch (error: Exception) {
            call.reject("audio_recorder_resume_failed", error)
        }
    }

    @PluginMethod
    fun abort(call: PluginCall) {
        // Always resolves, even when nothing is recording.
        abortInternal()
        call.resolve()
    }

    @PluginMethod
    fun readAudioFile(call: PluginCall) {
        // Any path that managedFile does not accept is rejected as invalid.
        val file = managedFile(call.getString("path"))
        if (file == null || !file.isFile) {
            call.reject("invalid_audio_file_path")
            return
        }
        try {
            call.resolve(
                JSObject()
                    .put("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                    .put("mimeType", "audio/mp4"),
            )
        } catch (error: Exception) {
            call.reject("audio_file_read_failed", error)
        }
    }

    @PluginMethod
    fun deleteAudioFile(call: PluginCall) {
        // Unaccepted paths are ignored and the call still resolves.
        managedFile(call.getString("path"))?.delete()
        call.resolve()
    }

    /**
     * Runs on the handler after the recorder reports its cap; the result is kept in
     * completedResult so the next stop can return it.
     */
    private fun finishAtSafetyCap() {
        val activeRecorder = recorder ?: return
        recorder = null
        completedResult = activeRecorder.stop()
        stopLevelTicks()
        releaseMicrophone()
    }

    private fun abortInternal() {
        stopLevelTicks()
        recorder?.abort()
        recorder = null
        completedResult?.file?.delete()
        completedResult = null
        releaseMicrophone()
    }

    /**
     * Each tick polls the level and reschedules itself every 80 ms, about 12.5 events a second,
     * and stops on its own once recorder is null or no longer running.
     */
    private fun startLevelTicks() {
        // Removes any existing tick first so two loops never run at once.
        stopLevelTicks()
        val tick = object : Runnable {
            override fun run() {
                val activeRecorder = recorder ?: return
                if (!activeRecorder.isRunning) return
                notifyListeners(
                    "audioLevel",
                    JSObject().put("level", activeRecorder.pollNormalizedLevel()),
                )
                handler.postDelayed(this, LEVEL_TICK_MS)
            }
        }
        levelTick = tick
        handler.post(tick)
    }

    private fun stopLevelTicks() {
        levelTick?.let { handler.removeCallbacks(it) }
        levelTick = null
    }

    private fun releaseMicrophone() {
        // Guards against releasing a claim this plugin never took.
        if (!ownsMicrophone) return
        ownsMicrophone = false
        active = false
        MicrophoneOwnershipCoordinator.release(
            MicrophoneOwnershipCoordinator.Owner.audioRecorder,
        )
    }

    // Accepts only recordings created by this plugin directly inside the cache directory.
    private fun managedFile(path: String?): File? {
        if (path.isNullOrBlank()) return null
        // Canonicalizing resolves dot segments and symlinks, so a path like cache/../x lands
        // outside the cache and fails the parent check; any resolution error counts as a
        // rejection.
        val canonical = runCatching { File(path).canonicalFile }.getOrNull() ?: return null
        val cacheDirectory = context.cacheDir.canonicalFile
        return canonical.takeIf {
            it.parentFile == cacheDirectory &&
                NativeM4aRecorder.isManagedFileName(it.name, FILE_PREFIX)
        }
    }

    private fun resolveStop(call: PluginCall, result: NativeM4aRecorder.StopResult) {
        val file = result.file
        // A stop that produced no file rejects instead of resolving.
        if (file == null) {
            call.reject("audio_recorder_empty")
            return
        }
        // filename falls back to the file's own name when the result has none.
        call.resolve(
            JSObject()
                .put("path", file.absolutePath)
                .put("filename", result.filename ?: file.name)
                .put("mimeType", result.mimeType)
                .put("durationMs", result.durationMs)
                .put("byteSize", result.byteSize),
        )
    }

    companion object {
        /**
         * 5 * 60 * 1000 = 300000 ms, so the default equals the maximum of five minutes.
         */
        private const val DEFAULT_MAX_DURATION_MS = 5 * 60 * 1000
        private const val MAX_MAX_DURATION_MS = 5 * 60 * 1000
        private const val FILE_PREFIX = "collect-recording-"
        private const val LEVEL_TICK_MS = 80L
        private var instanceRef = WeakReference<NativeAudioRecorderPlugin?>(null)

        @Volatile
        private var active: Boolean = false

        @JvmStatic
        fun isRecordingActive(): Boolean = active

        @JvmStatic
        fun prepareForWebRuntimeRecovery(): Boolean {
            // Reports whether a recording was running, then aborts it through the live instance,
            // if one exists, discarding its files and releasing its claim.
            val wasRecording = active
            instanceRef.get()?.abortInternal()
            return wasRecording
        }
    }
}
