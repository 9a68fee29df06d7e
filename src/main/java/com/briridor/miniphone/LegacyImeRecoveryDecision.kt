package com.briridor.miniphone

/**
 * Pure decision rules for legacy WebView IME mirror recovery.
 */
object LegacyImeRecoveryDecision {

    const val DUPLICATE_COMMIT_MIN_LENGTH = 2
    const val DUPLICATE_COMMIT_WINDOW_MS = 48L
    const val FAILURE_OBSERVE_MAJOR83_MS = 80L
    const val FAILURE_OBSERVE_MS = 320L
    const val FAILURE_OBSERVE_SHORT_MS = 0L
    private const val SHORT_OBSERVE_MAX_MAJOR = 83

    /** WebView major 1..83 uses the leading-edge schedule. */
    @JvmStatic
    fun shouldUseLeadingEdgeSchedule(sessionMirrorConfirmed: Boolean, webViewMajor: Int?): Boolean =
        when {
            webViewMajor == null || webViewMajor <= 0 -> false
            else -> webViewMajor <= SHORT_OBSERVE_MAX_MAJOR
        }

    /**
     * Mirror already confirmed on WebView major 1..83: use the short observe window.
     */
    @JvmStatic
    fun shouldUseShortObserveWindow(sessionMirrorConfirmed: Boolean, webViewMajor: Int?): Boolean =
        when {
            !sessionMirrorConfirmed -> false
            webViewMajor == null || webViewMajor <= 0 -> false
            else -> webViewMajor <= SHORT_OBSERVE_MAX_MAJOR
        }

    /**
     * Skip pre/post probe on WebView major 1..83 with a confirmed mirror.
     */
    @JvmStatic
    fun shouldSkipProbeAndFlush(sessionMirrorConfirmed: Boolean, webViewMajor: Int?): Boolean =
        shouldUseShortObserveWindow(sessionMirrorConfirmed, webViewMajor)

    /**
     * Adopts the probe as the new baseline only when it is active and the IME is not
     * composing; otherwise the previous baseline is kept.
     */
    @JvmStatic
    fun baselineAfterProbe(
        previous: LegacyImeProbeSnapshot?,
        current: LegacyImeProbeSnapshot,
        imeComposing: Boolean = false
    ): LegacyImeProbeSnapshot? =
        when {
            current.active && imeComposing -> previous
            current.active -> current
            else -> previous
        }

    /** True only when the committed DOM value grew on the same editor. */
    @JvmStatic
    fun committedLengthGrew(before: LegacyImeProbeSnapshot, after: LegacyImeProbeSnapshot): Boolean =
        before.active &&
            after.active &&
            after.editorId == before.editorId &&
            after.valueLength > before.valueLength

    /**
     * True when the DOM value grew on the same editor outside composition, so the mirror
     * would duplicate the tail.
     */
    @JvmStatic
    fun isDomGrewForDiscard(
        before: LegacyImeProbeSnapshot,
        after: LegacyImeProbeSnapshot
    ): Boolean =
        before.active &&
            after.active &&
            !before.composing &&
            !after.composing &&
            after.editorId == before.editorId &&
            after.valueLength > before.valueLength

    /** DOM boundary unchanged on the same editor outside composition. */
    @JvmStatic
    fun isDomUnchangedForMirror(
        before: LegacyImeProbeSnapshot,
        after: LegacyImeProbeSnapshot
    ): Boolean =
        before.active &&
            after.active &&
            !before.composing &&
            !after.composing &&
            after.editorId == before.editorId &&
            after.eventSeq == before.eventSeq &&
            after.valueLength == before.valueLength &&
            after.selectionStart == before.selectionStart &&
            after.selectionEnd == before.selectionEnd

    @JvmStatic
    fun resolveCommitMirrorAction(
        preMutationBaseline: LegacyImeProbeSnapshot?,
        current: LegacyImeProbeSnapshot,
        pendingBufferNonEmpty: Boolean,
        mirrorWhileComposing: Boolean = false
    ): LegacyImeCommitMirrorAction =
        when {
            !pendingBufferNonEmpty -> LegacyImeCommitMirrorAction.NONE
            !current.active -> LegacyImeCommitMirrorAction.DISCARD
            current.composing && !mirrorWhileComposing -> LegacyImeCommitMirrorAction.DISCARD
            preMutationBaseline == null || !preMutationBaseline.active ||
                preMutationBaseline.editorId != current.editorId ->
                if (preMutationBaseline != null &&
                    preMutationBaseline.active &&
                    preMutationBaseline.editorId != current.editorId
                ) {
                    LegacyImeCommitMirrorAction.DISCARD
                } else if (current.valueLength == 0) {
                    LegacyImeCommitMirrorAction.MIRROR
                } else {
                    LegacyImeCommitMirrorAction.DISCARD
                }
            (if (mirrorWhileComposing) {
                committedLengthGrew(preMutationBaseline, current)
            } else {
                isDomGrewForDiscard(preMutationBaseline, current)
            }) -> LegacyImeCommitMirrorAction.DISCARD
            else -> LegacyImeCommitMirrorAction.MIRROR
        }

    /** Human-readable reason for the outcome of [resolveCommitMirrorAction]. */
    @JvmStatic
    fun explainCommitMirrorAction(
        preMutationBaseline: LegacyImeProbeSnapshot?,
        current: LegacyImeProbeSnapshot,
        pendingBufferNonEmpty: Boolean,
        mirrorWhileComposing: Boolean = false
    ): String =
        when {
            !pendingBufferNonEmpty -> "empty-buffer"
            !current.active -> "inactive"
            current.composing && !mirrorWhileComposing -> "composing"
            preMutationBaseline == null || !preMutationBaseline.active ->
                if (current.valueLength == 0) "no-baseline-empty" else "no-baseline-has-content"
            preMutationBaseline.editorId != current.editorId ->
                "editor-switched " + preMutationBaseline.editorId + "->" + current.editorId
            mirrorWhileComposing && (preMutationBaseline.composing || current.composing) -> when {
                committedLengthGrew(preMutationBaseline, current) ->
                    "dom-grew len " + preMutationBaseline.valueLength + "->" + current.valueLength
                current.valueLength < preMutationBaseline.valueLength ->
                    "dom-shrunk len " + preMutationBaseline.valueLength + "->" + current.valueLength
                else -> "dom-unchanged-composing"
            }
            isDomGrewForDiscard(preMutationBaseline, current) ->
                "dom-grew len " + preMutationBaseline.valueLength + "->" + current.valueLength
            isDomUnchangedForMirror(preMutationBaseline, current) -> "dom-unchanged"
            current.valueLength < preMutationBaseline.valueLength ->
                "dom-shrunk len " + preMutationBaseline.valueLength + "->" + current.valueLength
            else -> buildList {
                if (preMutationBaseline.eventSeq != current.eventSeq) {
                    add("seq " + preMutationBaseline.eventSeq + "->" + current.eventSeq)
                }
                if (preMutationBaseline.selectionStart != current.selectionStart ||
                    preMutationBaseline.selectionEnd != current.selectionEnd
                ) {
                    add(
                        preMutationBaseline.selectionStart.toString() +
                            "-" +
                            preMutationBaseline.selectionEnd +
                            "->" +
                            current.selectionStart +
                            "-" +
                            current.selectionEnd
                    )
                }
            }.let { jitter ->
                if (jitter.isEmpty()) "dom-jitter" else "dom-jitter " + jitter.joinToString(" ")
            }
        }

    @JvmStatic
    fun latchAfterComposing(latch: LegacyImeCommitLatch, text: String?): LegacyImeCommitLatch =
        when (val composing = text?.toString().orEmpty()) {
            "" -> latch.copy(composingText = null)
            else -> latch.copy(composingText = composing)
        }

    /**
     * Latch committed text for the short-window duplicate IME commit guard;
     * [resolveDuplicateCommit] compares the next commitText against it.
     */
    @JvmStatic
    fun latchAfterCommit(
        latch: LegacyImeCommitLatch,
        text: String?,
        nowMs: Long,
        dispatch: LegacyImeCommitDispatch
    ): LegacyImeCommitLatch =
        when (dispatch) {
            LegacyImeCommitDispatch.DROP -> latch.copy(composingText = null)
            else -> {
                val committed = text?.toString().orEmpty()
                if (committed.isEmpty()) {
                    latch.copy(composingText = null)
                } else {
                    latch.copy(
                        composingText = null,
                        lastCommitText = committed,
                        lastCommitAtMs = nowMs
                    )
                }
            }
        }

    /**
     * On finishComposingText, a composing buffer of two or more characters is latched as
     * the last commit so an identical commitText right after it is treated as a duplicate;
     * shorter buffers are only forgotten.
     */
    @JvmStatic
    fun latchAfterFinishComposing(
        latch: LegacyImeCommitLatch,
        nowMs: Long
    ): LegacyImeCommitLatch {
        val composing = latch.composingText
        return if (!composing.isNullOrEmpty() && composing.length >= DUPLICATE_COMMIT_MIN_LENGTH) {
            latch.copy(
                composingText = null,
                lastCommitText = composing,
                lastCommitAtMs = nowMs
            )
        } else {
            latch.copy(composingText = null)
        }
    }

    /**
     * Decide how a committed IME string that follows a recent commit should be dispatched.
     *
     * Rules:
     *  - null or empty text is forwarded.
     *  - commitText equal to the active composing buffer finishes composing instead.
     *  - an identical commit of 2+ chars within the duplicate window is dropped.
     *  - otherwise the text is forwarded.
     */
    @JvmStatic
    fun resolveDuplicateCommit(
        text: String?,
        nowMs: Long,
        latch: LegacyImeCommitLatch
    ): LegacyImeCommitDispatch {
        val committed = text?.toString() ?: return LegacyImeCommitDispatch.FORWARD
        if (committed.isEmpty()) return LegacyImeCommitDispatch.FORWARD
        val composing = latch.composingText?.toString().orEmpty()
        if (composing.isNotEmpty() && composing == committed) {
            return LegacyImeCommitDispatch.FINISH_COMPOSING
        }
        val last = latch.lastCommitText.orEmpty()
        val lastAt = latch.lastCommitAtMs
        if (committed.length >= DUPLICATE_COMMIT_MIN_LENGTH &&
            last == committed &&
            nowMs >= lastAt &&
            nowMs - lastAt <= DUPLICATE_COMMIT_WINDOW_MS
        ) {
            return LegacyImeCommitDispatch.DROP
        }
        return LegacyImeCommitDispatch.FORWARD
    }

    /** Observe delay before checking the DOM, capped by the remaining burst time. */
    @JvmStatic
    fun observeDelayMs(
        sessionMirrorConfirmed: Boolean,
        webViewMajor: Int?,
        burstRemainingMs: Long
    ): Long {
        val nominal = when {
            shouldUseShortObserveWindow(sessionMirrorConfirmed, webViewMajor) -> 0L
            shouldUseLeadingEdgeSchedule(sessionMirrorConfirmed, webViewMajor) -> 80L
            else -> 320L
        }
        return minOf(nominal, burstRemainingMs.coerceAtLeast(0L))
    }

    /**
     * True when the DOM length after injection shows the injected text landed,
     * allowing for characters it replaced.
     */
    @JvmStatic
    fun shouldConsumeMirrorInject(
        beforeLength: Int,
        afterLength: Int,
        injectLength: Int,
        replacedLength: Int = 0
    ): Boolean =
        injectLength > 0 &&
            beforeLength >= 0 &&
            afterLength >= 0 &&
            afterLength >= (beforeLength - replacedLength.coerceAtLeast(0)) + injectLength

    /** Parses a `noop:` mirror-inject reply into its four non-negative fields. */
    @JvmStatic
    fun parseMirrorInjectNoop(decoded: String?): LegacyImeMirrorInjectNoop? {
        if (decoded.isNullOrEmpty() || !decoded.startsWith("noop:")) return null
        val parts = decoded.removePrefix("noop:").split(':')
        if (parts.size < 4) return null
        val active = parts[0].toIntOrNull() ?: return null
        val markerLength = parts[1].toLongOrNull()
        val selectionMarker = parts[2].toIntOrNull() ?: return null
        val scheduledMarker = parts[3].toIntOrNull() ?: return null
        if (active < 0 || selectionMarker < 0 || scheduledMarker < 0) return null
        return LegacyImeMirrorInjectNoop(
            active,
            markerLength,
            selectionMarker,
            scheduledMarker
        )
    }

    @JvmStatic
    fun parseMirrorInjectOk(decoded: String?): LegacyImeMirrorInjectOk? {
        if (decoded.isNullOrEmpty() || !decoded.startsWith("ok:")) return null
        val tail = decoded.removePrefix("ok:")
        if (tail.isEmpty()) return null
        val parts = tail.split(':')
        val length = parts[0].toIntOrNull()?.takeIf { it >= 0 } ?: return null
        return LegacyImeMirrorInjectOk(
            length,
            parts.getOrNull(1)?.toLongOrNull(),
            parts.getOrNull(2)?.toIntOrNull()
        )
    }

    @JvmStatic
    fun unlandedTail(beforeLength: Int, afterLength: Int, pending: String): String {
        if (pending.isEmpty()) return ""
        val need = afterLength - beforeLength
        if (need <= 0) return pending
        if (need >= pending.length) return ""
        var start = need
        // Do not split a surrogate pair.
        if (start < pending.length && pending[start].isLowSurrogate()) start--
        if (start <= 0) return pending
        return pending.substring(start)
    }
}
