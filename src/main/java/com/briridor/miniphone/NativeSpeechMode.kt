/*
 * Decision rules for NativeSpeechInputPlugin with no Android dependencies: which input mode to use
 * given the stored preferences and what the device offers, when an empty hold counts toward a
 * fallback, and when a stop result carries an error. Stored strings are normalized first, so
 * unknown cached values act as local and unknown overrides act as auto.
 */
package com.briridor.miniphone

object NativeSpeechMode {
    const val CACHED_LOCAL = "local"
    const val CACHED_CLOUD_FILE = "cloud_file"

    const val INPUT_HOLD = "hold"
    const val INPUT_SYSTEM_ACTIVITY = "system_activity"
    const val INPUT_CLOUD_FILE = "cloud_file"

    const val OVERRIDE_AUTO = "auto"
    const val OVERRIDE_LOCAL = CACHED_LOCAL
    const val OVERRIDE_CLOUD_FILE = CACHED_CLOUD_FILE

    /** Consecutive empty holds needed before promotion. */
    const val EMPTY_HOLD_FALLBACK_STREAK = 2

    /** Holds shorter than this do not advance the empty-hold streak. */
    const val EMPTY_HOLD_FALLBACK_MIN_MS = 1000L

    const val ERROR_ENGINE_DENIED = "speech_engine_denied"
    const val ERROR_USE_SYSTEM_ACTIVITY = "speech_use_system_activity"

    /**
     * Any value other than cloud_file, null included, becomes local.
     */
    fun normalizeCached(raw: String?): String {
        return when (raw?.trim()) {
            CACHED_CLOUD_FILE -> CACHED_CLOUD_FILE
            else -> CACHED_LOCAL
        }
    }

    fun normalizeOverride(raw: String?): String {
        return when (raw?.trim()) {
            OVERRIDE_LOCAL, OVERRIDE_CLOUD_FILE -> raw.trim()
            else -> OVERRIDE_AUTO
        }
    }

    /**
     * A cached cloud_file choice is never honoured when the system Activity exists. With on-device
     * recognition available it needs a non-empty signature equal to the current one; without it, a
     * missing signature is also accepted. For example, no Activity, recognition available and no
     * stored signature gives false; the same without recognition gives true.
     */
    fun shouldHonorCachedCloud(
        cachedMode: String?,
        cachedSignature: String?,
        currentSignature: String,
        recognitionAvailable: Boolean,
        systemActivityAvailable: Boolean
    ): Boolean {
        if (normalizeCached(cachedMode) != CACHED_CLOUD_FILE) return false
        if (systemActivityAvailable) return false
        if (recognitionAvailable) {
            return !cachedSignature.isNullOrEmpty() && cachedSignature == currentSignature
        }
        return cachedSignature.isNullOrEmpty() || cachedSignature == currentSignature
    }

    /** System activity only when available and the legacy signature matches the current one; else hold. */
    private fun resolveLocalOnly(
        systemActivityAvailable: Boolean,
        legacySystemActivitySignature: String?,
        currentSignature: String
    ): String {
        // For example, Activity available with a stored profile equal to the current signature
        // gives system_activity. A null profile, or one saved under an older signature, gives
        // hold.
        if (systemActivityAvailable &&
            !legacySystemActivitySignature.isNullOrEmpty() &&
            legacySystemActivitySignature == currentSignature
        ) {
            return INPUT_SYSTEM_ACTIVITY
        }
        return INPUT_HOLD
    }

    fun resolveInputMode(
        override: String?,
        cachedMode: String?,
        cachedSignature: String?,
        currentSignature: String,
        recognitionAvailable: Boolean,
        systemActivityAvailable: Boolean,
        legacySystemActivitySignature: String?,
        userCloudOptIn: Boolean = false
    ): String {
        val normalizedOverride = normalizeOverride(override)
        // Order of decisions: an override of cloud_file always wins. An override of local passes
        // no legacy signature, so it always yields hold. Auto chooses cloud_file for user opt-in,
        // then for an honoured cached cloud_file, and otherwise resolves locally with the legacy
        // signature.
        return when (normalizedOverride) {
            OVERRIDE_CLOUD_FILE -> INPUT_CLOUD_FILE
            OVERRIDE_LOCAL -> resolveLocalOnly(
                systemActivityAvailable,
                null,
                currentSignature
            )
            else -> when {
                userCloudOptIn -> INPUT_CLOUD_FILE
                shouldHonorCachedCloud(
                    cachedMode = cachedMode,
                    cachedSignature = cachedSignature,
                    currentSignature = currentSignature,
                    recognitionAvailable = recognitionAvailable,
                    systemActivityAvailable = systemActivityAvailable
                ) -> INPUT_CLOUD_FILE
                else -> resolveLocalOnly(
                    systemActivityAvailable,
                    legacySystemActivitySignature,
                    currentSignature
                )
            }
        }
    }

    fun isAvailableWithMicrophone(
        hasMicrophone: Boolean,
        recognitionAvailable: Boolean,
        systemActivityAvailable: Boolean,
        inputMode: String
    ): Boolean {
        // With a microphone, the last expression is true, so the result matches hasMicrophone for
        // every mode.
        if (!hasMicrophone) return false
        if (inputMode == INPUT_CLOUD_FILE) return true
        return recognitionAvailable || systemActivityAvailable || hasMicrophone
    }

    fun shouldPromoteEmptyHold(streak: Int): Boolean {
        return streak >= EMPTY_HOLD_FALLBACK_STREAK
    }

    fun nextEmptyHoldStreak(
        previous: Int,
        transcript: String,
        durationMs: Long,
        cancelled: Boolean,
        existingErrorCode: String? = null
    ): Int {
        // Resets to 0 on cancel, on text or on an existing error. Holds under 1 000 ms leave the
        // count unchanged, and any other hold adds 1. A negative previous value is treated as 0,
        // so 0 plus a 1 200 ms empty hold gives 1.
        if (cancelled) return 0
        if (transcript.trim().isNotEmpty()) return 0
        if (!existingErrorCode.isNullOrBlank()) return 0
        if (durationMs < EMPTY_HOLD_FALLBACK_MIN_MS) {
            return previous.coerceAtLeast(0)
        }
        return previous.coerceAtLeast(0) + 1
    }

    /** Whether a stop result should carry [errorCode]. */
    fun shouldAttachStopError(transcript: String, errorCode: String?): Boolean {
        if (errorCode.isNullOrBlank()) return false
        if (transcript.isBlank()) return true
        return errorCode == ERROR_ENGINE_DENIED || errorCode == ERROR_USE_SYSTEM_ACTIVITY
    }
}
