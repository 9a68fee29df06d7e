/*
 * Connects hold-to-talk speech input to the web layer in three modes: live recognition through a
 * platform SpeechRecognizer ("hold"), one utterance through the system recognition Activity
 * ("system_activity"), or an M4A file returned to the caller ("cloud_file"). NativeSpeechMode
 * picks the mode from SharedPreferences values and a device profile signature. A session takes the
 * shared microphone through MicrophoneOwnershipCoordinator, then starts either the file recorder
 * or a recognizer chosen from a ranked candidate list. While the user holds, results and errors
 * restart listening with backoff and rotate away from failing services. stop parks its call until
 * a result, error or timeout resolves it, and sessionId guards against late callbacks.
 */
package com.briridor.miniphone

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.io.IOException
import kotlin.math.max
import kotlin.math.min

private val RecognitionServiceIntentAction = "android.speech.RecognitionService"

/**
 * Packages moved ahead of the other discovered recognition services in buildRecognitionCandidates,
 * in list order. A package counts only if queryRecognitionServices returned a service from it, and
 * only its first discovered service is taken.
 */
private val PREFERRED_RECOGNITION_PACKAGES = listOf(
    // Xiaomi
    "com.xiaomi.mibrain.speech",
    "com.miui.voiceassist",
    // Huawei
    "com.huawei.vassistant",
    "com.huawei.hiassistantoversea",
    // vivo
    "com.vivo.ai.asr",
    "com.vivo.speechsdk",
    // OPPO / ColorOS
    "com.coloros.speechassist",
    "com.heytap.speechassist",
    // iFlytek
    "com.iflytek.speechcloud",
    "com.iflytek.speechsuite",
    // Google
    "com.google.android.googlequicksearchbox",
    "com.google.android.tts"
)

/**
 * Hold-to-talk speech input via the system [SpeechRecognizer], the system recognition
 * Activity, or a recorded audio file for cloud transcription.
 */
@CapacitorPlugin(
    name = "NativeSpeechInput",
    permissions = [
        Permission(
            alias = "microphone",
            strings = [Manifest.permission.RECORD_AUDIO]
        )
    ]
)
class NativeSpeechInputPlugin : Plugin() {

    companion object {
        private const val TAG = "NativeSpeechInput"

        @Volatile
        private var recordingActive = false

        /** True while hold-to-talk is capturing. */
        @JvmStatic
        fun isRecordingActive(): Boolean = recordingActive

        /**
         * Caps the number of restarts per session. After 48 restarts no further restart is
         * scheduled until a new session starts.
         */
        private const val RESTART_MAX_COUNT = 48
        /**
         * With the default delay, restarts wait 220, 440, 880, then 1 600 ms each time. onResults
         * and onPartialResults reset the delay to 220 ms.
         */
        private const val RESTART_BASE_DELAY_MS = 220L
        private const val RESTART_MAX_DELAY_MS = 1_600L
        /**
         * After stop, the pending call is resolved after 3.5 s at the latest. If text already
         * existed when stop was called, it is resolved after 0.6 s instead, unless a final result
         * or error arrives first.
         */
        private const val STOP_EARLY_TIMEOUT_MS = 600L
        private const val STOP_HARD_TIMEOUT_MS = 3_500L
        /**
         * Polling interval for the file recorder's level, about 12 level events a second.
         */
        private const val CLOUD_LEVEL_TICK_MS = 80L

        /**
         * The cached mode and its signature are always written together, so NativeSpeechMode
         * honours a cached mode only while the device profile signature is unchanged.
         */
        private const val SPEECH_PREFS = "native_speech_input"
        private const val CACHED_MODE_KEY = "speech_cached_mode"
        private const val CACHED_SIGNATURE_KEY = "speech_cached_signature"
        private const val MODE_OVERRIDE_KEY = "speech_mode_override"
        private const val SYSTEM_ACTIVITY_PROFILE_KEY = "system_activity_profile"
        private const val USER_CLOUD_OPT_IN_KEY = "speech_user_cloud_opt_in"

        /**
         * These strings equal NativeSpeechMode.INPUT_CLOUD_FILE, INPUT_HOLD and
         * INPUT_SYSTEM_ACTIVITY, whose values resolveInputMode returns, so the two sets must stay
         * identical.
         */
        private const val INPUT_MODE_CLOUD_FILE = "cloud_file"
        private const val INPUT_MODE_HOLD = "hold"
        private const val INPUT_MODE_SYSTEM_ACTIVITY = "system_activity"
    }

    // Main-looper handler that runs every restart, stop timeout and level tick. These therefore
    // run on the thread that recreateRecognizer and startListeningInternal require.
    private val handler = Handler(Looper.getMainLooper())
    private val speechPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(SPEECH_PREFS, Context.MODE_PRIVATE)
    }
    // Whether this instance holds the coordinator's speechInput ownership. Release is a no-op when
    // it is false, so several cleanup paths can call releaseSpeechMicrophone without releasing
    // twice.
    private var ownsMicrophone = false
    // Non-null only during a cloud_file session; stop and abort check it before any recognizer
    // state.
    private var holdRecorder: NativeSpeechHoldRecorder? = null
    private var cloudLevelRunnable: Runnable? = null

    // The live recognizer and the candidate it was created from; null means the framework default.
    private var speechRecognizer: SpeechRecognizer? = null
    private var recognizerComponent: ComponentName? = null

    // True from a successful session start until stop, abort or teardown. Restarts, level events
    // and in-session error handling act only while it is set.
    private var holding = false
    // The stop call waiting for a final result, and the sessionId current when it was made.
    // finishPendingStop drops the call unresolved if the session has moved on.
    private var pendingStopCall: PluginCall? = null
    private var pendingStopSessionId: Long = 0
    // Incremented on session start, finish, abort and teardown. Scheduled runnables capture it and
    // do nothing once it has changed.
    private var sessionId: Long = 0
    private var sessionLang: String = "zh-CN"

    // Last network or server error seen while holding, or a fallback code after a failed rotation.
    // Any result or partial result clears it, and a stop uses it only when terminalErrorCode is
    // null.
    private var lastTransientErrorCode: String? = null
    // Counts consecutive empty stops across sessions of this instance. teardownSession does not
    // reset it; abort resets it to 0 through nextEmptyHoldStreak.
    private var emptyHoldStreak: Int = 0

    // Merged final results so far, and the newest partial not yet covered by a final result.
    // mergeTranscript combines the two, so a stop before the final result still returns the
    // partial text.
    private var accumulatedTranscript: StringBuilder = StringBuilder()
    private var latestPartial: String = ""

    // At most one restart runnable is queued at a time. restartCount and restartDelayMs drive the
    // cap and the backoff in scheduleRestartListening.
    private var restartScheduled = false
    private var restartRunnable: Runnable? = null
    private var restartCount = 0
    private var restartDelayMs = RESTART_BASE_DELAY_MS

    // Set only when a network or server error arrives while a stop is pending. It blocks further
    // restarts and takes precedence over lastTransientErrorCode in the stop result.
    private var terminalErrorCode: String? = null
    private var stopEarlyTimeout: Runnable? = null
    private var stopHardTimeout: Runnable? = null
    // Set before a recognizer is cancelled or destroyed, so errors caused by that are ignored. It
    // is cleared right before startListening, in onReadyForSpeech, or when no candidate could be
    // created.
    private var suppressListenerErrors = false
    // Guards recognizeWithSystemActivity against a second launch. The start time gives the
    // duration reported when the Activity returns.
    private var systemActivityInFlight = false
    private var systemActivityStartedAtMs = 0L

    /** Candidate keys rejected during the current session; skipped when building candidates. */
    private val sessionRejectedCandidates = mutableSetOf<String>()

    /** Soft retries already used for error=9 on the current candidate. */
    private var error9SoftRetries = 0

    /** Number of startListening calls in the current session (for logging). */
    private var listenGeneration: Int = 0

    // One listener object is attached to every recognizer created. It reads plugin fields
    // directly, so each callback's effect depends on holding, pendingStopCall and
    // suppressListenerErrors at the time it arrives.
    private val recognitionListener = object : RecognitionListener {
        override fun onBeginningOfSpeech() {
            Log.i(TAG, "onBeginningOfSpeech session=$sessionId")
        }

        override fun onReadyForSpeech(params: Bundle?) {
            // Reaching ready means the new run started cleanly, so later errors are handled again.
            suppressListenerErrors = false
            Log.i(TAG, "onReadyForSpeech session=$sessionId gen=$listenGeneration")
        }

        override fun onRmsChanged(rmsdB: Float) {
            // Level events are sent only while holding, not while a stop is pending.
            if (!holding) return
            // Maps rmsdB linearly from −2…10 onto 0…1 and clamps. For example, rmsdB 4 gives (4 +
            // 2) / 12 = 0.5; −2 or lower gives 0; 10 or higher gives 1.
            val level = min(1.0, max(0.0, ((rmsdB + 2f) / 12f).toDouble()))
            notifyListeners("speechInputLevel", JSObject().put("level", level))
        }

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            Log.i(TAG, "onEndOfSpeech session=$sessionId holding=$holding")
        }

        override fun onError(error: Int) {
            val currentSession = sessionId
            if (suppressListenerErrors) {
                Log.i(TAG, "onError code=$error ignored (suppress) session=$currentSession")
                return
            }
            Log.w(
                TAG,
                "onError code=$error session=$currentSession holding=$holding pendingStop=${pendingStopCall != null} component=${candidateKey(recognizerComponent)}"
            )

            // Once stop has cleared holding, any error from the same session ends the pending stop
            // with the transcript gathered so far. With no pending stop, or one from an older
            // session, the error is dropped.
            if (!holding) {
                if (pendingStopCall != null && pendingStopSessionId == currentSession) {
                    finishPendingStop(mergeTranscript())
                }
                return
            }

            // While holding, each error kind is handled differently. Network and server errors
            // recreate the recognizer; audio, speech-timeout and no-match errors just restart;
            // client and permission errors can blacklist the current service; any other error
            // restarts with the backoff delay.
            when (error) {
                SpeechRecognizer.ERROR_NETWORK,
                SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
                SpeechRecognizer.ERROR_SERVER -> {
                    val code = when (error) {
                        SpeechRecognizer.ERROR_NETWORK -> "speech_network_error"
                        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "speech_network_timeout"
                        SpeechRecognizer.ERROR_SERVER -> "speech_server_error"
                        else -> "speech_network_error"
                    }
                    if (pendingStopCall != null) {
                        terminalErrorCode = code
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    // The code is recorded so that an empty stop can report the network problem.
                    // The restart uses cancelFirst false because recreateRecognizer has just
                    // cancelled and destroyed the old instance.
                    lastTransientErrorCode = code
                    Log.w(TAG, "network/server error while holding → recreate + restart code=$code")
                    recreateRecognizer()
                    scheduleRestartListening(800L, false)
                }
                SpeechRecognizer.ERROR_AUDIO,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH -> {
                    if (pendingStopCall != null) {
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    // Audio errors restart after 280 ms. Speech-timeout and no-match use the
                    // current backoff delay, and all three cancel the recognizer first.
                    scheduleRestartListening(
                        if (error == SpeechRecognizer.ERROR_AUDIO) 280L else null
                    )
                }
                SpeechRecognizer.ERROR_CLIENT -> {
                    if (pendingStopCall != null) {
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    handleErrorClientWhileHolding()
                }
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    if (pendingStopCall != null) {
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    // A busy recognizer is replaced and restarted after 500 ms, without cancelling
                    // the new instance.
                    recreateRecognizer()
                    scheduleRestartListening(500L, false)
                }
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> {
                    // Without microphone permission the whole session is torn down.
                    // pendingStopCall is read before teardownSession clears it, so a pending stop
                    // is rejected rather than lost.
                    if (getPermissionState("microphone") != PermissionState.GRANTED) {
                        val call = pendingStopCall
                        clearStopTimeouts()
                        pendingStopCall = null
                        teardownSession()
                        call?.reject("speech_permission_denied")
                        return
                    }
                    // Microphone permission is held: soft-retry, then rotate the candidate.
                    if (pendingStopCall != null) {
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    // With permission held, error 9 gets one soft retry and then rotates to the
                    // next candidate.
                    handleError9WhileHolding()
                }
                else -> {
                    if (pendingStopCall != null) {
                        finishPendingStop(mergeTranscript())
                        return
                    }
                    // Unlisted error codes restart with the current backoff delay and a cancel
                    // first.
                    scheduleRestartListening(null)
                }
            }
        }

        override fun onResults(results: Bundle?) {
            // A recognizer run ends at its final result. While still holding, the code below
            // restarts listening for the next utterance.
            appendFinalResults(results)
            lastTransientErrorCode = null
            Log.i(
                TAG,
                "onResults ${redactForLog(mergeTranscript())} pendingStop=${pendingStopCall != null}"
            )
            // A result resets the backoff, so the next restart waits only the base 220 ms.
            restartDelayMs = RESTART_BASE_DELAY_MS

            if (pendingStopCall != null) {
                finishPendingStop(mergeTranscript())
                return
            }
            if (!holding) return
            scheduleRestartListening(null)
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val texts = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            val text = texts?.firstOrNull()?.trim().orEmpty()
            if (text.isEmpty()) return
            // Replaces the previous partial rather than appending to it; appendFinalResults clears
            // it once a final result arrives.
            latestPartial = text
            lastTransientErrorCode = null
            restartDelayMs = RESTART_BASE_DELAY_MS
            Log.i(TAG, "onPartialResults ${redactForLog(text)}")
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun acquireSpeechMicrophone(): Boolean {
        // Returns false when this instance already owns the microphone, so starting again while
        // owning is treated as busy. ownsMicrophone is set only after a successful tryAcquire.
        if (ownsMicrophone) return false
        val acquired = MicrophoneOwnershipCoordinator.tryAcquire(
            MicrophoneOwnershipCoordinator.Owner.speechInput
        )
        if (acquired) {
            ownsMicrophone = true
        }
        return acquired
    }

    private fun appendFinalResults(results: Bundle?) {
        // Takes only the top hypothesis. A missing or blank result leaves both the transcript and
        // the partial untouched.
        val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return
        val text = list.firstOrNull()?.trim().orEmpty()
        if (text.isEmpty()) return
        // mergeOverlap drops text repeated at the join, so a final result that repeats the tail of
        // earlier text is not duplicated.
        accumulatedTranscript = StringBuilder(
            mergeOverlap(accumulatedTranscript.toString(), text)
        )
        latestPartial = ""
    }

    /**
     * Candidate order: settings default (only if discovered), preferred packages,
     * other discovered services, framework-default (null) last. Rejected candidates are skipped.
     */
    private fun buildRecognitionCandidates(): List<ComponentName?> {
        // Services registered for the RecognitionService interface; entries without serviceInfo
        // are skipped.
        val discovered = queryRecognitionServices().mapNotNull { resolveInfo ->
            val si = resolveInfo.serviceInfo ?: return@mapNotNull null
            ComponentName(si.packageName, si.name)
        }
        val out = mutableListOf<ComponentName?>()
        // Keeps insertion order and drops repeats by package and class name. null stands for the
        // framework default and is added at most once.
        fun addUnique(cn: ComponentName?) {
            if (cn == null) {
                if (out.contains(null)) return
                out.add(null)
                return
            }
            if (out.any { it != null && it.packageName == cn.packageName && it.className == cn.className }) {
                return
            }
            out.add(cn)
        }

        // Settings default only if it is among the discovered services.
        val defaultFlat = Settings.Secure.getString(
            context.contentResolver,
            "voice_recognition_service"
        )?.trim().orEmpty()
        // The secure setting holds a flattened component name. A value that does not parse, or
        // names a service that was not discovered, is skipped, so this step never adds an
        // undiscovered service.
        if (defaultFlat.isNotEmpty()) {
            val defaultCn = ComponentName.unflattenFromString(defaultFlat)
            val currentDefaultCandidate = defaultCn?.let { wanted ->
                discovered.firstOrNull { it.packageName == wanted.packageName && it.className == wanted.className }
            }
            if (currentDefaultCandidate != null) {
                Log.i(TAG, "recognition candidate: settings-default ${currentDefaultCandidate.flattenToShortString()}")
                addUnique(currentDefaultCandidate)
            } else if (defaultCn != null) {
                Log.w(
                    TAG,
                    "recognition settings-default not in discovered services, skip ${defaultCn.flattenToShortString()}"
                )
            }
        }

        for (pkg in PREFERRED_RECOGNITION_PACKAGES) {
            // Only the first discovered service of each listed package is promoted.
            val preferred = discovered.firstOrNull { it.packageName == pkg } ?: continue
            Log.i(TAG, "recognition candidate: oem-soft ${preferred.flattenToShortString()}")
            addUnique(preferred)
        }

        // The other discovered services follow in query order; ones already added are dropped.
        for (cn in discovered) {
            addUnique(cn)
        }

        // For example, with settings default S, preferred P and other services O1 and O2, the list
        // is [S, P, O1, O2, null].
        addUnique(null) // framework-default last

        // Blacklisted keys are removed after ordering, including framework-default. When every
        // candidate is removed, recreateRecognizer finds nothing to try and throws.
        val filtered = out.filter { cn ->
            !sessionRejectedCandidates.contains(candidateKey(cn))
        }
        Log.i(
            TAG,
            "recognition candidates=${filtered.size}/${out.size} rejected=${sessionRejectedCandidates.size}"
        )
        return filtered
    }

    // Key used in sessionRejectedCandidates and in logs; null maps to framework-default.
    private fun candidateKey(cn: ComponentName?): String =
        cn?.flattenToShortString() ?: "framework-default"

    // Keeps an existing recognizer and creates one only when none exists.
    private fun ensureRecognizer() {
        if (speechRecognizer != null) return
        recreateRecognizer()
    }

    // Destroys the current recognizer and creates a new one from the first candidate whose
    // creation does not throw, then attaches the shared listener. Errors caused by the cancel and
    // destroy calls are suppressed; on success the suppression lasts until the next
    // startListening. A creation failure here does not blacklist the candidate; only the error
    // handlers add to sessionRejectedCandidates.
    private fun recreateRecognizer() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("speech_recognizer_requires_main_thread")
        }
        suppressListenerErrors = true
        try {
            speechRecognizer?.cancel()
        } catch (_: Exception) {
        }
        try {
            speechRecognizer?.destroy()
        } catch (_: Exception) {
        }
        speechRecognizer = null
        recognizerComponent = null

        var lastError: Exception? = null
        // Uses the attached Activity as the recognizer context when there is one, otherwise the
        // plugin context.
        val host: Context = activity ?: context
        for (component in buildRecognitionCandidates()) {
            try {
                val recognizer = when (component) {
                    null -> {
                        Log.i(TAG, "createSpeechRecognizer try framework-default")
                        SpeechRecognizer.createSpeechRecognizer(host)
                    }
                    else -> {
                        Log.i(TAG, "createSpeechRecognizer try ${component.flattenToShortString()}")
                        SpeechRecognizer.createSpeechRecognizer(host, component)
                    }
                }
                recognizer.setRecognitionListener(recognitionListener)
                speechRecognizer = recognizer
                recognizerComponent = component
                Log.i(
                    TAG,
                    "createSpeechRecognizer ok ${component?.flattenToShortString() ?: "framework-default"}"
                )
                return
            } catch (exception: Exception) {
                lastError = exception
                Log.w(
                    TAG,
                    "createSpeechRecognizer failed ${component?.flattenToShortString() ?: "framework-default"}, try next",
                    exception
                )
            }
        }
        // Reached only when every candidate threw or none exist. With no candidates lastError is
        // null, so a speech_recognition_unavailable IllegalStateException is thrown.
        suppressListenerErrors = false
        throw lastError ?: IllegalStateException("speech_recognition_unavailable")
    }

    // Removes both stop timeouts from the handler, so neither can finish a later stop.
    private fun clearStopTimeouts() {
        stopEarlyTimeout?.let { handler.removeCallbacks(it) }
        stopHardTimeout?.let { handler.removeCallbacks(it) }
        stopEarlyTimeout = null
        stopHardTimeout = null
    }

    // Removes a queued restart and clears restartScheduled so scheduleRestartListening can queue a
    // new one.
    private fun clearRestartCallback() {
        restartRunnable?.let { handler.removeCallbacks(it) }
        restartRunnable = null
        restartScheduled = false
    }

    /** error=9 while holding → one soft retry on the same component, then blacklist it and rotate. */
    private fun handleError9WhileHolding() {
        val key = candidateKey(recognizerComponent)
        // error9SoftRetries resets only on rotation or session start, so each candidate gets one
        // soft retry. The first error 9 retries the same service after 1 s; the second blacklists
        // it.
        if (error9SoftRetries < 1) {
            error9SoftRetries += 1
            Log.w(TAG, "error=9 soft-retry same candidate=$key")
            scheduleRestartListening(1_000L, false)
            return
        }
        sessionRejectedCandidates.add(key)
        error9SoftRetries = 0
        Log.w(TAG, "error=9 blacklist=$key → rotate candidate")
        try {
            recreateRecognizer()
            scheduleRestartListening(700L, false)
        } catch (exception: Exception) {
            Log.e(TAG, "error=9 rotate failed (no candidates left)", exception)
            lastTransientErrorCode = localFallbackError(isSystemRecognitionActivityAvailable())
        }
    }

    /** error=5 while holding → blacklist current component, rotate immediately. */
    private fun handleErrorClientWhileHolding() {
        // Client errors blacklist the current service at once, without a soft retry.
        val key = candidateKey(recognizerComponent)
        sessionRejectedCandidates.add(key)
        error9SoftRetries = 0
        Log.w(TAG, "error=5 blacklist=$key → rotate candidate")
        try {
            recreateRecognizer()
            // The restart after 350 ms skips the cancel because recreateRecognizer already
            // cancelled the old instance.
            scheduleRestartListening(350L, false)
        } catch (exception: Exception) {
            Log.e(TAG, "error=5 rotate failed (no candidates left)", exception)
            lastTransientErrorCode = localFallbackError(isSystemRecognitionActivityAvailable())
        }
    }

    // Resets every per-session field, destroys the recognizer, releases the microphone and bumps
    // sessionId so queued runnables become no-ops. pendingStopCall is cleared without being
    // resolved, so callers must settle it first. emptyHoldStreak, sessionRejectedCandidates and
    // the system activity flags keep their values.
    private fun teardownSession() {
        clearRestartCallback()
        clearStopTimeouts()
        cancelCloudRecorder()
        holding = false
        recordingActive = false
        restartScheduled = false
        restartCount = 0
        restartDelayMs = RESTART_BASE_DELAY_MS
        accumulatedTranscript = StringBuilder()
        latestPartial = ""
        terminalErrorCode = null
        lastTransientErrorCode = null
        pendingStopCall = null
        try {
            speechRecognizer?.destroy()
        } catch (_: Exception) {
        }
        speechRecognizer = null
        recognizerComponent = null
        sessionId += 1
        releaseSpeechMicrophone()
    }

    private fun resolveInputMode(
        recognitionAvailable: Boolean,
        systemActivityAvailable: Boolean
    ): String {
        // Passes the stored preferences and the current profile signature to
        // NativeSpeechMode.resolveInputMode. The override passed is readEffectiveModeOverride, not
        // the stored override value.
        return NativeSpeechMode.resolveInputMode(
            readEffectiveModeOverride(),
            readCachedMode(),
            speechPreferences.getString(CACHED_SIGNATURE_KEY, null),
            recognitionProfileSignature(),
            recognitionAvailable,
            systemActivityAvailable,
            speechPreferences.getString(SYSTEM_ACTIVITY_PROFILE_KEY, null),
            readUserCloudOptIn()
        )
    }

    private fun readCachedMode(): String =
        NativeSpeechMode.normalizeCached(speechPreferences.getString(CACHED_MODE_KEY, null))

    private fun readModeOverride(): String =
        NativeSpeechMode.normalizeOverride(speechPreferences.getString(MODE_OVERRIDE_KEY, null))

    private fun readUserCloudOptIn(): Boolean =
        speechPreferences.getBoolean(USER_CLOUD_OPT_IN_KEY, false)

    // Always returns the constant "auto", so every resolveInputMode call in this class takes the
    // auto branch.
    private fun readEffectiveModeOverride(): String = "auto"

    // Builds FINGERPRINT|pkg/class,…|pkg@versionCode,…. For example, one service a.b/a.b.Svc at
    // version 7 gives fp|a.b/a.b.Svc|a.b@7. An OS build change, a service change or a package
    // upgrade changes the signature, so cached modes saved under the old one stop being honoured.
    private fun recognitionProfileSignature(): String {
        val systemPackages = queryRecognitionServices()
            .mapNotNull { it.serviceInfo }
            .map { "${it.packageName}/${it.name}" }
            .sorted()
        // One entry per distinct service package, sorted, so the signature does not depend on
        // query order.
        val versionedSystemPackages = systemPackages
            .map { it.substringBefore('/') }
            .distinct()
            .sorted()
            .joinToString(",") { packageName ->
            val versionCode = runCatching {
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageInfo(packageName, 0)
                }
                // A package whose info cannot be read is recorded with version 0 instead of
                // failing the whole signature.
                packageInfo.longVersionCode
            }.getOrDefault(0L)
            "$packageName@$versionCode"
            }
        return "${Build.FINGERPRINT}|${systemPackages.joinToString(",")}|$versionedSystemPackages"
    }

    // Saves the current signature as the system activity profile, and the cached mode as local
    // with the same signature. In the auto path, resolveLocalOnly then returns system_activity
    // while that Activity resolves and the signature is unchanged, unless the user opted into
    // cloud.
    private fun persistSystemActivityFallback() {
        val signature = recognitionProfileSignature()
        speechPreferences
            .edit()
            .putString(SYSTEM_ACTIVITY_PROFILE_KEY, signature)
            .putString(CACHED_MODE_KEY, "local")
            .putString(CACHED_SIGNATURE_KEY, signature)
            .apply()
        Log.i(TAG, "persist system activity fallback")
    }

    // Uses the flags-object overload from TIRAMISU on and the int overload before it. MATCH_ALL
    // turns off the default result filtering. A null list becomes empty.
    private fun queryRecognitionServices(): List<ResolveInfo> {
        val intent = Intent(RecognitionService.SERVICE_INTERFACE)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.queryIntentServices(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.queryIntentServices(intent, PackageManager.MATCH_ALL)
        }.orEmpty()
    }

    private fun hasDiscoveredRecognitionService(): Boolean =
        queryRecognitionServices().any { it.serviceInfo != null }

    // True when some Activity handles ACTION_RECOGNIZE_SPEECH under MATCH_DEFAULT_ONLY, the same
    // matching an implicit startActivity uses.
    private fun isSystemRecognitionActivityAvailable(): Boolean {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            ) != null
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null
        }
    }

    // Chooses the error code for when on-device recognition cannot run. When the system Activity
    // exists, it also persists the fallback as a side effect, so later resolveInputMode calls can
    // return system_activity.
    private fun localFallbackError(systemActivityAvailable: Boolean): String {
        return if (systemActivityAvailable) {
            persistSystemActivityFallback()
            "speech_use_system_activity"
        } else {
            "speech_engine_denied"
        }
    }


    private fun runOnMain(block: () -> Unit) {
        // Runs inline on the main looper, otherwise posts to handler. In the posted case the
        // plugin call is resolved asynchronously.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post { block() }
    }

    @PermissionCallback
    private fun startPermissionCallback(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            runOnMain { startSession(call) }
        } else {
            call.reject("speech_permission_denied")
        }
    }

    @PermissionCallback
    private fun preparePermissionCallback(call: PluginCall) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            runOnMain {
                if (resolveInputMode(
                        recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                        systemActivityAvailable = isSystemRecognitionActivityAvailable()
                    ) == INPUT_MODE_CLOUD_FILE) {
                    call.resolve(
                        JSObject()
                            .put("transcriptionConfigured", true)
                            .put("inputMode", INPUT_MODE_CLOUD_FILE)
                    )
                    return@runOnMain
                }
                try {
                    ensureRecognizer()
                    call.resolve(
                        JSObject()
                            .put(
                                "transcriptionConfigured",
                                SpeechRecognizer.isRecognitionAvailable(context)
                            )
                    )
                } catch (exception: Exception) {
                    call.reject("speech_prepare_failed", exception)
                }
            }
        } else {
            call.reject("speech_permission_denied")
        }
    }

    // Queues at most one restart. Nothing is queued while not holding, once a stop is pending,
    // after a terminal error, after 48 restarts, or while one is already queued. The delay is
    // delayOverrideMs if given, otherwise the current backoff.
    private fun scheduleRestartListening(delayOverrideMs: Long? = null, cancelFirst: Boolean = true) {
        if (!holding || pendingStopCall != null || restartScheduled || terminalErrorCode != null) {
            return
        }
        if (restartCount >= RESTART_MAX_COUNT) {
            return
        }
        val delay = delayOverrideMs ?: restartDelayMs
        restartScheduled = true
        val currentSessionId = sessionId
        restartRunnable = Runnable {
            restartScheduled = false
            restartRunnable = null
            // Conditions are checked again when the runnable fires, since stop, abort or a new
            // session can happen during the delay.
            if (!holding || pendingStopCall != null || sessionId != currentSessionId) {
                return@Runnable
            }
            if (terminalErrorCode != null || restartCount >= RESTART_MAX_COUNT) {
                return@Runnable
            }
            restartCount += 1
            // Doubles the backoff within 220–1 600 ms. A restart that used 880 ms sets the next
            // default delay to 1 600, not 1 760.
            restartDelayMs = minOf(RESTART_MAX_DELAY_MS, maxOf(RESTART_BASE_DELAY_MS, restartDelayMs * 2))
            try {
                startListeningInternal(cancelFirst)
            } catch (exception: Exception) {
                Log.e(TAG, "restart startListening failed", exception)
            }
        }
        handler.postDelayed(restartRunnable!!, delay)
    }

    // Must run on the main looper. Creates a recognizer if none exists, optionally cancels the
    // current run with errors suppressed, then starts a free-form run in sessionLang with partial
    // results and up to 3 hypotheses.
    private fun startListeningInternal(cancelFirst: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("speech_recognizer_requires_main_thread")
        }
        ensureRecognizer()
        val recognizer = speechRecognizer!!
        if (cancelFirst) {
            suppressListenerErrors = true
            try {
                recognizer.cancel()
            } catch (_: Exception) {
            }
        }
        listenGeneration += 1
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, sessionLang)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
        }
        Log.i(
            TAG,
            "startListening gen=$listenGeneration cancelFirst=$cancelFirst component=${candidateKey(recognizerComponent)}"
        )
        // Cleared just before startListening so errors from the new run are handled.
        suppressListenerErrors = false
        recognizer.startListening(intent)
    }

    // Starts the file recorder before setting any holding state, so a start failure leaves nothing
    // to undo but the recorder and the microphone taken in startSession.
    private fun startCloudSession(call: PluginCall) {
        try {
            val recorder = NativeSpeechHoldRecorder(context)
            recorder.start()
            holdRecorder = recorder
            holding = true
            recordingActive = true
            startedAtMs = System.currentTimeMillis()
            startCloudLevelTicks()
            call.resolve(
                JSObject()
                    .put("transcriptionConfigured", true)
                    .put("configurationStatus", "android_cloud_file_transcribe")
                    .put("inputMode", INPUT_MODE_CLOUD_FILE)
            )
        } catch (exception: Exception) {
            Log.e(TAG, "cloud hold recorder start failed", exception)
            cancelCloudRecorder()
            holding = false
            recordingActive = false
            // Releases the microphone acquired in startSession, since this failure path ends the
            // session.
            releaseSpeechMicrophone()
            call.reject("speech_start_failed", exception)
        }
    }

    // Emits the recorder level as speechInputLevel every 80 ms. The loop stops by itself once
    // holding is false or holdRecorder is null; clearCloudLevelTicks removes a queued tick.
    private fun startCloudLevelTicks() {
        clearCloudLevelTicks()
        val tick = object : Runnable {
            override fun run() {
                val recorder = holdRecorder ?: return
                if (!holding) return
                notifyListeners(
                    "speechInputLevel",
                    JSObject().put("level", recorder.pollNormalizedLevel())
                )
                handler.postDelayed(this, CLOUD_LEVEL_TICK_MS)
            }
        }
        cloudLevelRunnable = tick
        handler.post(tick)
    }

    private fun clearCloudLevelTicks() {
        cloudLevelRunnable?.let { handler.removeCallbacks(it) }
        cloudLevelRunnable = null
    }

    // Discards the recording; used on abort, on teardown and on a failed start.
    private fun cancelCloudRecorder() {
        clearCloudLevelTicks()
        holdRecorder?.cancel()
        holdRecorder = null
    }

    // Returns the recorded file instead of a transcript: transcript is always empty, and
    // audioFilePath is a file that readAudioFile and deleteAudioFile accept. With no file,
    // durations under 400 ms (the recorder's minimum) report speech_audio_too_short and longer
    // ones speech_audio_empty. For example, a 250 ms hold gives too_short.
    private fun finishCloudStop(call: PluginCall, cancelled: Boolean) {
        clearCloudLevelTicks()
        holding = false
        recordingActive = false
        val recorder = holdRecorder
        // Cleared before stopping, so a stop or abort arriving during this call no longer sees a
        // running recorder.
        holdRecorder = null
        if (cancelled) {
            recorder?.cancel()
            releaseSpeechMicrophone()
            call.resolve(
                JSObject()
                    .put("transcript", "")
                    .put("cancelled", true)
                    .put("durationMs", max(0L, System.currentTimeMillis() - startedAtMs))
                    .put("inputMode", INPUT_MODE_CLOUD_FILE)
            )
            return
        }
        // With no recorder the fallback result has duration 0, which reports
        // speech_audio_too_short.
        val stopped = recorder?.stop()
            ?: NativeSpeechHoldRecorder.StopResult(null, 0L, "audio/mp4", null)
        // The microphone is released after the recorder has stopped, not before.
        releaseSpeechMicrophone()

        val result = JSObject()
            .put("transcript", "")
            .put("cancelled", false)
            .put("durationMs", stopped.durationMs)
            .put("audioMimeType", stopped.mimeType)
            .put("inputMode", INPUT_MODE_CLOUD_FILE)
            .put("configurationStatus", "android_cloud_file_transcribe")
        val file = stopped.file
        if (file != null) {
            result.put("audioFilePath", file.absolutePath)
            result.put("audioFilename", stopped.filename ?: file.name)
        } else {
            val tooShort = stopped.durationMs < 400L
            result.put("errorCode", if (tooShort) "speech_audio_too_short" else "speech_audio_empty")
            result.put(
                "errorMessage",
                if (tooShort) "说话时间太短" else "录音失败，请重试"
            )
        }
        call.resolve(result)
    }

    // Returns only the finals when there is no partial, only the partial when there are no finals,
    // and otherwise joins them with overlap removal.
    private fun mergeTranscript(): String {
        val finals = accumulatedTranscript.toString().trim()
        val partial = latestPartial.trim()
        if (partial.isEmpty()) return finals
        if (finals.isEmpty()) return partial
        return mergeOverlap(finals, partial)
    }

    // Joins two fragments without repeating shared text. "hello world" plus "world" stays "hello
    // world". "hello wor" plus "world peace" overlaps on "wor" and gives "hello world peace".
    // "abc" plus "xyz" gives "abc xyz".
    private fun mergeOverlap(base: String, next: String): String {
        val a = base.trim()
        val b = next.trim()
        if (a.isEmpty()) return b
        if (b.isEmpty()) return a
        if (a.contains(b)) return a
        if (b.contains(a)) return b
        // Looks only at suffix/prefix overlaps of up to 24 characters, longest first, so the
        // largest match wins.
        val maxOverlap = min(min(a.length, b.length), 24)
        var overlap = 0
        for (size in maxOverlap downTo 1) {
            if (a.regionMatches(a.length - size, b, 0, size)) {
                overlap = size
                break
            }
        }
        return if (overlap > 0) {
            a + b.substring(overlap)
        } else {
            "$a $b"
        }
    }

    // Logs only whether text exists and its length, never the recognized words.
    private fun redactForLog(text: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return "text=empty"
        return "textLen=${trimmed.length}"
    }

    // Resolves the pending stop once, whichever of onResults, onError, the early timeout or the
    // hard timeout arrives first. pendingStopCall and both timeouts are cleared first, so later
    // arrivals return at the first line. After resolving it resets the transcript and errors,
    // bumps sessionId, destroys the recognizer and releases the microphone.
    private fun finishPendingStop(transcript: String) {
        val call = pendingStopCall ?: return
        // A stop from an older session is dropped without being resolved.
        if (pendingStopSessionId != sessionId) {
            pendingStopCall = null
            return
        }
        pendingStopCall = null
        clearStopTimeouts()
        clearRestartCallback()
        holding = false
        recordingActive = false

        val text = transcript.trim()
        val durationMs = max(0L, System.currentTimeMillis() - startedAtMs)
        // A terminal error takes precedence over the last transient one.
        var errorCode = terminalErrorCode ?: lastTransientErrorCode
        // For example, streak 1 plus an empty 1 500 ms hold with no error gives 2, and
        // shouldPromoteEmptyHold accepts 2. An empty 600 ms hold leaves the streak at 1. Text, an
        // error or a cancel reset it to 0.
        emptyHoldStreak = NativeSpeechMode.nextEmptyHoldStreak(
            emptyHoldStreak,
            text,
            durationMs,
            false,
            errorCode
        )
        // Promotion applies only when no error is already set. The streak is not reset here, so
        // each further empty hold of 1 s or more is promoted as well.
        if (NativeSpeechMode.shouldPromoteEmptyHold(emptyHoldStreak) && errorCode.isNullOrBlank()) {
            errorCode = localFallbackError(isSystemRecognitionActivityAvailable())
            Log.i(TAG, "empty hold streak=$emptyHoldStreak promoted fallback=$errorCode")
        }

        Log.i(
            TAG,
            "finishPendingStop ${redactForLog(text)} error=$errorCode streak=$emptyHoldStreak"
        )

        val result = JSObject()
            .put("transcript", text)
            .put("transcriptionConfigured", true)
            .put("configurationStatus", "android_speech_recognizer_transcript_only")
            .put("durationMs", durationMs)
            .put("cancelled", false)
            .put(
                "recognitionService",
                recognizerComponent?.flattenToShortString().orEmpty()
            )
            .put("inputMode", INPUT_MODE_HOLD)
        // The error is attached when the text is empty, and with text only for the two fallback
        // codes. A network error after some partial text returns that text with no error.
        if (NativeSpeechMode.shouldAttachStopError(text, errorCode)) {
            result.put("errorCode", errorCode)
            val message = when (errorCode) {
                "speech_engine_denied" -> "系统语音引擎暂不可用，请稍后再试"
                "speech_network_timeout", "speech_network_error" -> "网络异常，语音识别失败"
                "speech_server_error" -> "语音识别服务异常"
                "speech_use_system_activity" -> "请点击说话，使用本机语音识别"
                else -> "语音识别失败"
            }
            result.put("errorMessage", message)
        }
        call.resolve(result)
        accumulatedTranscript = StringBuilder()
        latestPartial = ""
        terminalErrorCode = null
        lastTransientErrorCode = null
        sessionId += 1
        try {
            speechRecognizer?.destroy()
        } catch (_: Exception) {
        }
        speechRecognizer = null
        recognizerComponent = null
        releaseSpeechMicrophone()
    }

    private fun releaseSpeechMicrophone() {
        if (!ownsMicrophone) return
        ownsMicrophone = false
        MicrophoneOwnershipCoordinator.release(MicrophoneOwnershipCoordinator.Owner.speechInput)
    }

    // Start time of the current hold or cloud session in wall-clock ms. Durations computed from it
    // are clamped at 0 in case the clock moved backwards.
    private var startedAtMs = 0L

    // A pending stop is resolved with the transcript gathered so far before teardownSession runs,
    // because teardown clears the call without resolving it.
    override fun handleOnDestroy() {
        clearStopTimeouts()
        clearRestartCallback()
        systemActivityInFlight = false
        systemActivityStartedAtMs = 0L
        releaseSpeechMicrophone()
        pendingStopCall?.let { call ->
            val result = JSObject()
                .put("transcript", mergeTranscript())
                .put("cancelled", false)
                .put("durationMs", max(0L, System.currentTimeMillis() - startedAtMs))
            call.resolve(result)
        }
        pendingStopCall = null
        teardownSession()
        super.handleOnDestroy()
    }

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        runOnMain {
            val audioAvailable = context.packageManager.hasSystemFeature(
                PackageManager.FEATURE_MICROPHONE
            )
            // Recognition counts as available only on devices with the microphone feature.
            val recognitionAvailable = audioAvailable && SpeechRecognizer.isRecognitionAvailable(context)
            val systemActivityAvailable = isSystemRecognitionActivityAvailable()
            val inputMode = resolveInputMode(
                recognitionAvailable = recognitionAvailable,
                systemActivityAvailable = systemActivityAvailable
            )
            // First non-default candidate after blacklist filtering. A later start uses the first
            // candidate that creates without error, which may be a different one.
            val serviceName = buildRecognitionCandidates().firstOrNull { it != null }
            call.resolve(
                JSObject()
                    .put(
                        "available",
                        NativeSpeechMode.isAvailableWithMicrophone(
                            audioAvailable,
                            recognitionAvailable,
                            systemActivityAvailable,
                            inputMode
                        )
                    )
                    .put("audioCaptureAvailable", audioAvailable)
                    .put(
                        "transcriptionConfigured",
                        recognitionAvailable || inputMode == INPUT_MODE_CLOUD_FILE
                    )
                    .put("systemActivityAvailable", systemActivityAvailable)
                    .put("inputMode", inputMode)
                    .put(
                        "configurationStatus",
                        when {
                            inputMode == INPUT_MODE_CLOUD_FILE ->
                                "android_cloud_file_transcribe"
                            inputMode == INPUT_MODE_SYSTEM_ACTIVITY ->
                                "android_system_speech_activity"
                            recognitionAvailable ->
                                "android_speech_recognizer_transcript_only"
                            else ->
                                "android_speech_recognizer_unavailable"
                        }
                    )
                    .put("recognitionService", serviceName?.flattenToShortString().orEmpty())
                    .put("cachedMode", readCachedMode())
                    .put("modeOverride", readEffectiveModeOverride())
            )
        }
    }

    @PluginMethod
    fun prepare(call: PluginCall) {
        // Decides the mode first, so cloud_file needs only the permission and system_activity
        // resolves without asking for it.
        val recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context)
        val systemActivityAvailable = isSystemRecognitionActivityAvailable()
        val inputMode = resolveInputMode(recognitionAvailable, systemActivityAvailable)
        if (inputMode == INPUT_MODE_CLOUD_FILE) {
            if (getPermissionState("microphone") == PermissionState.GRANTED) {
                call.resolve(
                    JSObject()
                        .put("transcriptionConfigured", true)
                        .put("inputMode", INPUT_MODE_CLOUD_FILE)
                )
            } else {
                requestPermissionForAlias("microphone", call, "preparePermissionCallback")
            }
            return
        }
        if (inputMode == INPUT_MODE_SYSTEM_ACTIVITY) {
            call.resolve(
                JSObject()
                    .put("transcriptionConfigured", recognitionAvailable)
                    .put("inputMode", INPUT_MODE_SYSTEM_ACTIVITY)
            )
            return
        }
        // In hold mode the recognizer is created now if none exists; ensureRecognizer keeps an
        // existing one.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            runOnMain {
                try {
                    ensureRecognizer()
                    call.resolve(
                        JSObject()
                            .put(
                                "transcriptionConfigured",
                                SpeechRecognizer.isRecognitionAvailable(context)
                            )
                    )
                } catch (exception: Exception) {
                    Log.e(TAG, "prepare failed", exception)
                    call.reject("speech_prepare_failed", exception)
                }
            }
        } else {
            requestPermissionForAlias("microphone", call, "preparePermissionCallback")
        }
    }

    /** Nothing to prepare natively on Android; only rejects while recording. */
    @PluginMethod
    fun preparePlayback(call: PluginCall) {
        if (holding || pendingStopCall != null) {
            call.reject("speech_recording_active")
            return
        }
        call.resolve(
            JSObject()
                .put("settleMs", 0)
                .put("settleReason", "android_audio_focus_managed_by_web_media")
                .put("configurationStatus", "android_no_ios_audio_session")
        )
    }

    // Gives the same response as preparePlayback, and likewise refuses while a hold or a pending
    // stop is active.
    @PluginMethod
    fun releaseWebMediaPlayback(call: PluginCall) {
        if (holding || pendingStopCall != null) {
            call.reject("speech_recording_active")
            return
        }
        call.resolve(
            JSObject()
                .put("settleMs", 0)
                .put("settleReason", "android_audio_focus_managed_by_web_media")
                .put("configurationStatus", "android_no_ios_audio_session")
        )
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // If permission is missing it is requested first, and startPermissionCallback then runs
        // startSession on the main looper.
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            runOnMain { startSession(call) }
        } else {
            requestPermissionForAlias("microphone", call, "startPermissionCallback")
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        runOnMain {
            holdRecorder?.let { recorder ->
                if (recorder.isRunning) {
                    finishCloudStop(call, cancelled = false)
                    return@runOnMain
                }
            }
            if (!holding && pendingStopCall == null) {
                call.resolve(JSObject().put("transcript", ""))
                return@runOnMain
            }
            if (pendingStopCall != null) {
                call.reject("speech_stop_in_flight")
                return@runOnMain
            }

            pendingStopCall = call
            pendingStopSessionId = sessionId
            // holding is cleared before stopListening, so the listener treats whatever arrives
            // next as the end of this stop rather than restarting.
            holding = false
            clearRestartCallback()
            Log.i(TAG, "stop() ${redactForLog(mergeTranscript())}")

            try {
                speechRecognizer?.stopListening()
            } catch (_: Exception) {
                // If stopListening throws, no callback can be relied on, so the stop finishes with
                // the current text.
                finishPendingStop(mergeTranscript())
                return@runOnMain
            }

            // With no recognizer, for example after every candidate was rejected, no callback will
            // come, so the stop finishes now.
            if (speechRecognizer == null) {
                finishPendingStop(mergeTranscript())
                return@runOnMain
            }

            val earlyReady = mergeTranscript().isNotEmpty()
            stopEarlyTimeout = Runnable {
                // Each timeout checks the call's identity and the session, so a leftover runnable
                // cannot finish a later stop.
                if (pendingStopCall === call && pendingStopSessionId == sessionId) {
                    finishPendingStop(mergeTranscript())
                }
            }
            stopHardTimeout = Runnable {
                if (pendingStopCall === call && pendingStopSessionId == sessionId) {
                    finishPendingStop(mergeTranscript())
                }
            }
            if (earlyReady) {
                handler.postDelayed(stopEarlyTimeout!!, STOP_EARLY_TIMEOUT_MS)
            }
            handler.postDelayed(stopHardTimeout!!, STOP_HARD_TIMEOUT_MS)
        }
    }

    @PluginMethod
    /** Deletes only wechat-voice-*.m4a files directly inside the app cache directory. */
    @Throws(IOException::class)
    fun deleteAudioFile(call: PluginCall) {
        // Only paths accepted by managedAudioFile are deleted. The result of delete is not
        // checked, so a missing file still resolves.
        val path = managedAudioFile(call.getString("path"))
        if (path == null) {
            call.reject("invalid_audio_file_path")
            return
        }
        path.delete()
        call.resolve()
    }

    @PluginMethod
    fun abort(call: PluginCall) {
        runOnMain {
            val recorder = holdRecorder
            if (recorder != null && recorder.isRunning) {
                cancelCloudRecorder()
                holding = false
                recordingActive = false
                releaseSpeechMicrophone()
                call.resolve()
                return@runOnMain
            }
            // Read before the state reset clears it, so the waiting stop call can still be settled
            // below.
            val pending = pendingStopCall
            clearStopTimeouts()
            clearRestartCallback()
            holding = false
            recordingActive = false
            try {
                speechRecognizer?.cancel()
            } catch (_: Exception) {
            }
            try {
                speechRecognizer?.destroy()
            } catch (_: Exception) {
            }
            speechRecognizer = null
            recognizerComponent = null
            pendingStopCall = null
            accumulatedTranscript = StringBuilder()
            latestPartial = ""
            terminalErrorCode = null
            lastTransientErrorCode = null
            // The cancelled flag makes nextEmptyHoldStreak return 0.
            emptyHoldStreak = NativeSpeechMode.nextEmptyHoldStreak(
                emptyHoldStreak,
                "",
                0L,
                true
            )
            sessionId += 1
            releaseSpeechMicrophone()
            if (pending != null) {
                val result = JSObject()
                    .put("transcript", "")
                    .put("cancelled", true)
                    .put("durationMs", max(0L, System.currentTimeMillis() - startedAtMs))
                pending.resolve(result)
            }
            call.resolve()
        }
    }

    @PluginMethod
    fun setSpeechMode(call: PluginCall) {
        runOnMain {
            val cached = NativeSpeechMode.normalizeCached(call.getString("cachedMode"))
            speechPreferences
                .edit()
                .putString(CACHED_MODE_KEY, cached)
                .putString(CACHED_SIGNATURE_KEY, recognitionProfileSignature())
                .apply()
            Log.i(TAG, "setSpeechMode cached=$cached")
            call.resolve(
                JSObject().put(
                    "inputMode",
                    resolveInputMode(
                        recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                        systemActivityAvailable = isSystemRecognitionActivityAvailable()
                    )
                )
            )
        }
    }

    @PluginMethod
    fun recognizeWithSystemActivity(call: PluginCall) {
        runOnMain {
            if (holding || pendingStopCall != null) {
                call.reject("speech_recording_active")
                return@runOnMain
            }
            if (!acquireSpeechMicrophone()) {
                Log.w(TAG, "recognizeWithSystemActivity rejected: microphone owner busy")
                rejectSpeechMicrophoneBusy(call)
                return@runOnMain
            }
            if (systemActivityInFlight) {
                releaseSpeechMicrophone()
                call.reject("speech_system_activity_busy")
                return@runOnMain
            }
            val availableMode = resolveInputMode(
                recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                systemActivityAvailable = isSystemRecognitionActivityAvailable()
            )
            if (availableMode != INPUT_MODE_SYSTEM_ACTIVITY) {
                releaseSpeechMicrophone()
                call.reject("speech_system_activity_unavailable")
                return@runOnMain
            }
            // A blank or missing lang falls back to zh-CN, the same default startSession uses.
            val language = call.getString("lang")?.trim().orEmpty().ifEmpty { "zh-CN" }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
            }
            // Set before the launch and reset if it throws, so a failed launch does not leave the
            // plugin busy.
            systemActivityInFlight = true
            systemActivityStartedAtMs = System.currentTimeMillis()
            try {
                startActivityForResult(call, intent, "systemRecognitionActivityResult")
            } catch (exception: Exception) {
                systemActivityInFlight = false
                systemActivityStartedAtMs = 0L
                releaseSpeechMicrophone()
                Log.e(TAG, "system recognition Activity unavailable", exception)
                call.reject("speech_system_activity_unavailable", exception)
            }
        }
    }

    @ActivityCallback
    private fun systemRecognitionActivityResult(call: PluginCall?, result: ActivityResult) {
        systemActivityInFlight = false
        releaseSpeechMicrophone()
        val durationMs = max(0L, System.currentTimeMillis() - systemActivityStartedAtMs)
        systemActivityStartedAtMs = 0L
        if (call == null) return
        if (result.resultCode == Activity.RESULT_CANCELED) {
            Log.i(TAG, "system recognition Activity cancelled")
            call.resolve(
                JSObject()
                    .put("transcript", "")
                    .put("cancelled", true)
                    .put("durationMs", durationMs)
            )
            return
        }
        if (result.resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "system recognition Activity failed result=${result.resultCode}")
            call.resolve(
                JSObject()
                    .put("transcript", "")
                    .put("cancelled", false)
                    .put("durationMs", durationMs)
                    .put("errorCode", "speech_system_service_unavailable")
                    .put("errorMessage", "系统语音服务暂时不可用，请重试")
                    .put("oemResultCode", result.resultCode)
            )
            return
        }
        val transcript = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            .orEmpty()
        Log.i(TAG, "system recognition Activity result ${redactForLog(transcript)}")
        call.resolve(
            JSObject()
                .put("transcript", transcript)
                .put("cancelled", false)
                .put("durationMs", durationMs)
                .put("configurationStatus", "android_system_speech_activity")
        )
    }

    @PluginMethod
    fun setSpeechModeOverride(call: PluginCall) {
        runOnMain {
            val override = NativeSpeechMode.normalizeOverride(call.getString("override"))
            speechPreferences.edit().putString(MODE_OVERRIDE_KEY, override).apply()
            Log.i(TAG, "setSpeechModeOverride override=$override")
            val inputMode = resolveInputMode(
                recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                systemActivityAvailable = isSystemRecognitionActivityAvailable()
            )
            call.resolve(
                JSObject()
                    .put("inputMode", inputMode)
            )
        }
    }

    @PluginMethod
    fun setSpeechUserCloudOptIn(call: PluginCall) {
        runOnMain {
            // getBoolean can return null, so the comparison with true maps null to false.
            val enabled = call.getBoolean("enabled", false) == true
            speechPreferences
                .edit()
                .putBoolean(USER_CLOUD_OPT_IN_KEY, enabled)
                .apply()
            Log.i(TAG, "setSpeechUserCloudOptIn enabled=$enabled")
            val inputMode = resolveInputMode(
                recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                systemActivityAvailable = isSystemRecognitionActivityAvailable()
            )
            call.resolve(
                JSObject()
                    .put("inputMode", inputMode)
                    .put("userCloudOptIn", enabled)
            )
        }
    }

    @PluginMethod
    fun getSpeechMode(call: PluginCall) {
        runOnMain {
            val inputMode = resolveInputMode(
                recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context),
                systemActivityAvailable = isSystemRecognitionActivityAvailable()
            )
            call.resolve(
                JSObject()
                    .put("inputMode", inputMode)
                    .put("cachedMode", readCachedMode())
                    .put("modeOverride", readEffectiveModeOverride())
                    .put("userCloudOptIn", readUserCloudOptIn())
            )
        }
    }

    @PluginMethod
    @Throws(IOException::class)
    fun readAudioFile(call: PluginCall) {
        val file = managedAudioFile(call.getString("path"))
        if (file == null || !file.isFile) {
            call.reject("invalid_audio_file_path")
            return
        }
        try {
            call.resolve(JSObject()
                .put("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                .put("mimeType", "audio/mp4"))
        } catch (exception: Exception) {
            call.reject("audio_file_read_failed", exception)
        }
    }

    @Throws(IOException::class)
    private fun managedAudioFile(path: String?): File? {
        val canonical = path?.takeIf { it.isNotBlank() }?.let {
            runCatching { File(it).canonicalFile }.getOrNull() ?: return null
        } ?: return null
        val root = context.cacheDir.canonicalFile
        return canonical.takeIf {
            it.parentFile == root && it.name.startsWith("wechat-voice-") && it.name.endsWith(".m4a")
        }
    }

    private fun rejectSpeechMicrophoneBusy(call: PluginCall) {
        // Chooses the rejection by the current owner. The first argument is a user-facing message
        // and the second is the error code the caller sees.
        when (MicrophoneOwnershipCoordinator.currentOwner()) {
            MicrophoneOwnershipCoordinator.Owner.realtimeVoice -> call.reject("语音通话开麦中，请先挂断", "realtime_voice_mic_busy")
            MicrophoneOwnershipCoordinator.Owner.audioRecorder -> call.reject("手帐正在录音，请先结束录音", "microphone_busy")
            else -> call.reject("麦克风正在使用，请稍后再试", "microphone_busy")
        }
    }

    // Starts a session after checking that nothing is active and the microphone is free. Only an
    // explicit cloud_file request forces cloud mode; any other requested mode is ignored and the
    // stored preferences decide.
    private fun startSession(call: PluginCall) {
        if (holding || pendingStopCall != null) {
            call.reject("speech_recording_active")
            return
        }
        if (!acquireSpeechMicrophone()) {
            Log.w(TAG, "startSession rejected: microphone owner busy")
            rejectSpeechMicrophoneBusy(call)
            return
        }
        val recognitionAvailable = SpeechRecognizer.isRecognitionAvailable(context)
        val systemActivityAvailable = isSystemRecognitionActivityAvailable()
        val requestedMode = call.getString("inputMode")?.trim().orEmpty()
        val inputMode = if (requestedMode == INPUT_MODE_CLOUD_FILE) {
            INPUT_MODE_CLOUD_FILE
        } else {
            resolveInputMode(recognitionAvailable, systemActivityAvailable)
        }
        if (inputMode == INPUT_MODE_CLOUD_FILE) {
            startCloudSession(call)
            return
        }
        // The microphone is released and the caller gets speech_use_system_activity instead of a
        // session.
        if (inputMode == INPUT_MODE_SYSTEM_ACTIVITY) {
            releaseSpeechMicrophone()
            call.reject("speech_use_system_activity")
            return
        }
        // Hold mode still proceeds when isRecognitionAvailable is false, as long as
        // queryRecognitionServices found a service, because the candidate list can name that
        // service directly.
        if (!recognitionAvailable && !hasDiscoveredRecognitionService()) {
            releaseSpeechMicrophone()
            call.reject(localFallbackError(systemActivityAvailable))
            return
        }
        clearRestartCallback()
        clearStopTimeouts()

        sessionLang = call.getString("lang")?.trim().orEmpty().ifEmpty { "zh-CN" }
        // Every per-session field is reset before the recognizer is created, including the
        // blacklist and the soft-retry count, so each session tries all candidates again.
        sessionId += 1
        accumulatedTranscript = StringBuilder()
        latestPartial = ""
        terminalErrorCode = null
        lastTransientErrorCode = null
        sessionRejectedCandidates.clear()
        error9SoftRetries = 0
        suppressListenerErrors = false
        restartCount = 0
        restartDelayMs = RESTART_BASE_DELAY_MS
        restartScheduled = false
        listenGeneration = 0

        try {
            recreateRecognizer()
            // holding is set before startListeningInternal so errors from the first run are
            // handled as in-session errors.
            holding = true
            recordingActive = true
            startedAtMs = System.currentTimeMillis()
            startListeningInternal(cancelFirst = false)
            Log.i(
                TAG,
                "startSession ok component=${recognizerComponent?.flattenToShortString()} lang=$sessionLang"
            )
            call.resolve(
                JSObject()
                    .put("transcriptionConfigured", true)
                    .put("configurationStatus", "android_speech_recognizer_transcript_only")
                    .put(
                        "recognitionService",
                        recognizerComponent?.flattenToShortString().orEmpty()
                    )
                    .put("inputMode", INPUT_MODE_HOLD)
            )
        } catch (exception: Exception) {
            Log.e(TAG, "startSession failed", exception)
            // teardownSession releases the microphone and bumps sessionId. The rejection carries
            // the local fallback code, which may also persist the system_activity fallback.
            teardownSession()
            call.reject(localFallbackError(isSystemRecognitionActivityAvailable()), exception)
        }
    }

}
