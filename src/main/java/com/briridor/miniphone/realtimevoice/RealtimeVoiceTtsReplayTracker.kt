/*
 * Decides for each incoming TTS delivery whether to play it, drop it as a duplicate, only resend a
 * playback_done acknowledgement, or reject it. The decision rests on the active generation, the
 * generation now playing and the last generation that ended. All state sits behind one lock.
 * Callers use tryClaimPlay, or decide followed by markPlaying, and then report the end with
 * markCompleted, markTerminal or markAborted. onActiveGenerationChanged drops state tied to other
 * generations.
 */
package com.briridor.miniphone.realtimevoice

/**
 * 同 generation_id 的 TTS 重放去重。
 */
class RealtimeVoiceTtsReplayTracker {
    enum class Decision {
        PLAY,
        /** 本 generation 正在播放，忽略重发 */
        IGNORE_DUPLICATE_PLAYING,
        /** 本 generation 已结束，只补发 playback_done */
        RESEND_PLAYBACK_DONE_ONLY,
        /** generation 与当前活动 generation 不符，只拒绝不报 unauthorized */
        REJECT_STALE,
        /** 当前没有活动 generation */
        REJECT_UNAUTHORIZED,
    }

    data class ResendAck(
        val turnId: String,
        val generationId: String,
        val outcome: String,
    )

    private val lock = Any()
    /**
     * Generation and turn now playing; empty when nothing plays.
     */
    private var playingGenerationId: String = ""
    private var playingTurnId: String = ""
    /**
     * Last generation that reached a terminal outcome, so its redeliveries get an acknowledgement
     * instead of a replay.
     */
    private var lastCompletedGenerationId: String = ""
    private var lastCompletedTurnId: String = ""
    /**
     * Outcome reported when no other outcome was recorded.
     */
    private var lastTerminalOutcome: String = "completed"

    fun getCurrentPlayingTurnId(): String = synchronized(lock) { playingTurnId }

    fun onActiveGenerationChanged(active: String) {
        synchronized(lock) {
            // Only the argument is trimmed; stored ids are compared as they were saved.
            val a = active.trim()
            // With "g1" playing, a change of active to "g2" clears the playing slot, while active
            // staying "g1" keeps it.
            if (playingGenerationId.isNotEmpty() && playingGenerationId != a) {
                playingGenerationId = ""
                playingTurnId = ""
            }
            if (lastCompletedGenerationId.isNotEmpty() && lastCompletedGenerationId != a) {
                lastCompletedGenerationId = ""
                lastCompletedTurnId = ""
                lastTerminalOutcome = "completed"
            }
        }
    }

    /**
     * Checks and claims in one locked step, so of two concurrent calls for the same accepted
     * generation, only the first gets PLAY and the second gets IGNORE_DUPLICATE_PLAYING.
     */
    fun tryClaimPlay(activeGenerationId: String, turnId: String, generationId: String): Pair<Decision, ResendAck?> {
        synchronized(lock) {
            val decision = decideLocked(activeGenerationId, turnId, generationId)
            when (decision) {
                Decision.PLAY -> {
                    playingGenerationId = generationId
                    playingTurnId = turnId
                    return Pair(Decision.PLAY, null)
                }
                else -> return Pair(decision, resendFor(decision, turnId, generationId))
            }
        }
    }

    /**
     * Gives the same decision without claiming anything; pair it with markPlaying to claim.
     */
    fun decide(activeGenerationId: String, turnId: String, generationId: String): Pair<Decision, ResendAck?> {
        synchronized(lock) {
            val decision = decideLocked(activeGenerationId, turnId, generationId)
            return Pair(decision, resendFor(decision, turnId, generationId))
        }
    }

    fun markPlaying(turnId: String, generationId: String) = synchronized(lock) {
        playingGenerationId = generationId
        playingTurnId = turnId
    }

    fun markCompleted(turnId: String, generationId: String) {
        markTerminal(turnId, generationId, "completed")
    }

    fun markAborted(generationId: String? = null) {
        synchronized(lock) {
            // A null id clears the slot unconditionally; otherwise a different playing generation
            // is left alone. The last completed record is not touched here.
            if (generationId == null || playingGenerationId.isEmpty() || playingGenerationId == generationId) {
                playingGenerationId = ""
                playingTurnId = ""
            }
        }
    }

    fun markTerminal(turnId: String, generationId: String, outcome: String) = synchronized(lock) {
        markTerminalLocked(turnId, generationId, outcome)
    }

    fun reset() = synchronized(lock) {
        playingGenerationId = ""
        playingTurnId = ""
        lastCompletedGenerationId = ""
        lastCompletedTurnId = ""
        lastTerminalOutcome = "completed"
    }

    private fun decideLocked(activeGenerationId: String, turnId: String, generationId: String): Decision {
        // The match test comes first, so a mismatched generation is rejected even if it is playing
        // or completed. A blank active id means unauthorized rather than stale.
        if (!RealtimeVoiceWsProtocol.generationMatches(activeGenerationId, generationId)) {
            return if (activeGenerationId.isBlank()) Decision.REJECT_UNAUTHORIZED else Decision.REJECT_STALE
        }
        // Playing is checked before completed, so a generation held in both slots counts as a
        // duplicate.
        if (generationId == playingGenerationId) {
            return Decision.IGNORE_DUPLICATE_PLAYING
        }
        if (generationId == lastCompletedGenerationId) {
            return Decision.RESEND_PLAYBACK_DONE_ONLY
        }
        return Decision.PLAY
    }

    private fun resendFor(decision: Decision, turnId: String, generationId: String): ResendAck? {
        if (decision != Decision.RESEND_PLAYBACK_DONE_ONLY) return null
        // Falls back to the caller's turn id when no turn was recorded.
        val tid = lastCompletedTurnId.ifEmpty { turnId }
        return ResendAck(tid, generationId, lastTerminalOutcome)
    }

    private fun markTerminalLocked(turnId: String, generationId: String, outcome: String) {
        // A report for a generation other than the one playing is ignored, but with nothing
        // playing it is still recorded. With "g2" playing, a markTerminal for "g1" changes
        // nothing.
        if (playingGenerationId.isNotEmpty() && playingGenerationId != generationId) {
            return
        }
        lastCompletedGenerationId = generationId
        lastCompletedTurnId = turnId
        lastTerminalOutcome = outcome
        if (playingGenerationId == generationId) {
            playingGenerationId = ""
            playingTurnId = ""
        }
    }
}
