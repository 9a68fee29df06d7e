/*
 * Runs the client side of one voice call at a time. It tracks connection, billing time, idle time,
 * an opening hold, a "together" mode and which NPC speech generation is active, and turns all of
 * this into server envelopes, control messages and host events through Effects. begin must be
 * called with a Spec first; every public entry point is synchronized and does nothing once the
 * call has ended. Server results come back through submit callbacks, which take the same lock
 * again and check that their Spec is still current. Repeated calls to tick enforce the
 * opening-hold timeout, halt reassertion, the duration deadline, minute keepalives and the idle
 * rules.
 */
package com.briridor.miniphone

class VoiceCallRuntime(private val fx: Effects) {
    /**
     * Host side effects. submit reports (ok, ack map, error code) through its callback, and
     * npcUtterance treats a false result from sendControl as a failed delivery.
     */
    interface Effects {
        fun submit(
            envelope: Map<String, Any?>,
            onResult: (Boolean, Map<String, Any?>?, String?) -> Unit
        )

        fun sendControl(payload: Map<String, Any?>): Boolean
        fun stopTts()
        fun stopMedia(reason: String)
        fun setMicMuted(muted: Boolean)
        fun setParked(parked: Boolean)
        fun setVoiceGeneration(generationId: String)
        fun parseIsoMs(value: String): Long?
        fun isoNow(): String
        fun now(): Long
        fun emit(event: String, data: Map<String, Any?>)
    }

    /**
     * Fixed inputs of one call: envelopeBase is copied into every envelope, and dmContext is
     * merged into utterance, end and together payloads.
     */
    class Spec(
        val voiceCallId: String,
        val conversationLocalId: String,
        val envelopeBase: Map<String, Any>,
        val dmContext: Map<String, Any>,
        val micMuted: Boolean
    )

    companion object {
        const val KIND_UTTERANCE = "miniphonewechat.voice_call_utterance"
        const val KIND_ENDORSE = "miniphonewechat.voice_call_endorse"
        const val KIND_END = "miniphonewechat.voice_call_end"
        const val KIND_PLAYBACK_TERMINAL = "miniphonewechat.voice_call_npc_playback_terminal"
        const val KIND_KEEPALIVE_MINUTE = "miniphonewechat.voice_call_keepalive_minute"
        const val KIND_TOGETHER_START = "miniphonewechat.voice_call_together_start"
        const val KIND_TOGETHER_END = "miniphonewechat.voice_call_together_end"

        /**
         * 32-bit xor-multiply hash over UTF-16 code units; Int multiplication wraps on overflow,
         * and that wrapping is part of the mixing.
         */
        private fun hash32(value: String, seed: Int): Int {
            var hash = seed
            for (i in value.indices) {
                hash = (hash xor value[i].code) * 16777619
            }
            return hash
        }

        /**
         * Each of the four seeds hashes the same string into 8 hex digits, giving 32 in total. The
         * result is cut into UUID groups, with the characters at positions 12 and 16 overwritten
         * by '5' and 'a'. The same operation, call id and identity always give the same id, so
         * resubmitting one logical event reuses its id.
         */
        fun clientEventId(operation: String, voiceCallId: String, identity: String): String {
            val value = "voice-v2:$operation:${voiceCallId.trim()}:${identity.trim()}"
            val words = intArrayOf(0x811c9dc5.toInt(), 0x9e3779b9.toInt(), 0x85ebca6b.toInt(), 0xc2b2ae35.toInt())
            val hex = words.joinToString("") { String.format("%08x", hash32(value, it)) }
            return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-5" + hex.substring(13, 16) + "-a" + hex.substring(17, 20) + "-" + hex.substring(20, 32)
        }

        // 排除空白与标点后，有效字符少于 2 不算真人发声
        fun isValidAsrFinalForIdle(text: String): Boolean {
            // Example: "嗯。" strips to "嗯" (length 1, rejected), while "ok!" strips to "ok" (length
            // 2, accepted).
            val core = text.replace(Regex("[\\s.,!?;:'\"，。！？、…~·\\-_/\\\\|()\\[\\]{}<>]"), "")
            return core.length >= 2
        }

        private fun str(value: Any?): String = (value as? String)?.trim() ?: ""

        /**
         * The expected id depends on the mode: "reactive:" plus the turn id, otherwise
         * "proactive:" plus the utterance id. A blank wire value adopts the expected id and a
         * different value rejects it. Example: reactive, turn "t7" gives "reactive:t7"; a wire
         * value of "reactive:t8" gives null, and an empty turn id gives null.
         */
        fun resolveGenerationId(wire: Any?, deliveryMode: String, sessionTurnId: String, utteranceId: String): String? {
            val expected = if (deliveryMode == "reactive") {
                if (sessionTurnId.isEmpty()) return null
                "reactive:$sessionTurnId"
            } else {
                if (utteranceId.isEmpty()) return null
                "proactive:$utteranceId"
            }
            val stated = str(wire)
            return if (stated.isEmpty() || stated == expected) expected else null
        }

        /**
         * The together states go OFF, ENTERING, ON, LEAVING, OFF. Enter needs OFF, exit needs ON,
         * and NPC speech, idle checks and fatal hang-ups only act in OFF.
         */
        private const val TOGETHER_OFF = 0
        private const val TOGETHER_ENTERING = 1
        private const val TOGETHER_ON = 2
        private const val TOGETHER_LEAVING = 3
        /**
         * The idle limits are measured from lastActivityAt. The hold and reassert delays are added
         * to the time they were set.
         */
        const val IDLE_ENDORSE_MS = 60_000L
        const val IDLE_HANG_MS = 120_000L
        const val OPENING_HOLD_MS = 10_000L
        const val HALT_REASSERT_MS = 5_000L
    }

    /**
     * Callbacks compare this by identity to drop results that belong to a call begin has replaced.
     */
    private var spec: Spec? = null
    /**
     * Set by hangUpLocked; once true, live() returns null and most entry points stop acting.
     */
    private var ended = false
    private var connected = false
    private var together = TOGETHER_OFF
    private var sessionState = ""
    /**
     * Generation whose TTS may play; it is mirrored to the host through setVoiceGeneration and
     * decides whether an interrupt stops local TTS.
     */
    private var activeGenerationId: String? = null
    private var endorseInFlight = false
    private var endorseSeq = 0
    private var togetherSeq = 0
    /**
     * Last user, NPC or server activity; tick hangs up after IDLE_HANG_MS without any.
     */
    private var lastActivityAt = 0L
    /**
     * Per user turn id: "in_flight" or "delivered"; any entry blocks resubmitting that turn.
     */
    private val utteranceStates = HashMap<String, String>()
    /**
     * Keyed "npc_reply:<gen>" or "npc_speak:<gen>", with the value "in_flight", "delivered" or
     * "terminal"; any entry blocks redelivery.
     */
    private val deliveries = HashMap<String, String>()
    /**
     * Generations stopped by playbackStop; npcUtterance drops later speech for them.
     */
    private val stoppedGenerations = HashSet<String>()
    private var micMuted = false
    private var playingUtteranceId = ""
    /**
     * Once set, this is only cleared by begin; it blocks unmuting, billing and user-speech
     * handling.
     */
    private var halted = false
    private var haltReassertAt: Long? = null
    /**
     * Closed billing time; a segment open since segmentStartedAt is added on top when keepalives
     * are computed.
     */
    private var billableMs = 0L
    private var segmentStartedAt: Long? = null
    private var openingHoldUntil: Long? = null
    private var deadlineAtMs: Long? = null
    /**
     * Highest whole billable minute already reported by a keepalive.
     */
    private var lastKeepaliveBoundary = 0
    /**
     * Picks the end reason for system and session hang-ups: "completed" if the user said anything,
     * else "cancelled".
     */
    private var heardUser = false

    /**
     * A present durationDeadlineAt replaces the deadline, and a blank value clears it; a missing
     * key leaves it unchanged.
     */
    private fun applyAck(ack: Map<String, Any?>?) {
        if (ack == null) return
        (ack["durationDeadlineAt"] as? String)?.trim()?.let { raw -> deadlineAtMs = if (raw.isEmpty()) null else fx.parseIsoMs(raw) }
        if (ack["billingHalt"] == true) applyBillingHalt("ack")
    }

    /**
     * The first halt closes the open billing segment and emits billing_halt once. Every call mutes
     * the mic again, suspends ASR and reschedules a reassert HALT_REASSERT_MS later, which tick
     * then performs.
     */
    private fun applyBillingHalt(reason: String) {
        if (!halted) {
            halted = true
            segmentStartedAt?.let { billableMs += maxOf(0L, fx.now() - it) }
            segmentStartedAt = null
            lastActivityAt = fx.now()
            fx.emit("billing_halt", mapOf("reason" to reason))
        }
        micMuted = true
        fx.setMicMuted(true)
        fx.sendControl(mapOf("type" to "asr_suspend"))
        haltReassertAt = fx.now() + HALT_REASSERT_MS
    }

    /**
     * Without a generation id this falls back to "reactive:<turn>". It ignores the turn until
     * connected, outside together mode, unhalted and past the opening hold. When muted, it only
     * cancels a matching active generation.
     */
    private fun awaitingReply(call: Spec, turnId: String, userText: String, generationId: String) {
        val gen = generationId.ifEmpty { "reactive:$turnId" }
        if (!connected || together != TOGETHER_OFF || halted || userListenSuppressed() != null) return
        if (micMuted) {
            if (activeGenerationId == gen) interrupt("mic_muted", gen)
            return
        }
        lastActivityAt = fx.now()
        val text = userText.trim()
        // A blank transcript, a missing turn id or a turn already seen is not submitted again.
        if (text.isEmpty() || turnId.isEmpty() || utteranceStates.containsKey(turnId)) return
        utteranceStates[turnId] = "in_flight"
        val payload = mutableMapOf<String, Any?>(
            "conversationLocalId" to call.conversationLocalId,
            "voiceCallId" to call.voiceCallId,
            "transcript" to text,
            "sessionTurnId" to turnId
        )
        payload.putAll(call.dmContext)
        // On failure the turn entry is removed so a later awaiting_reply for that turn can retry.
        // The error and interrupt only fire if this generation is still active.
        submit(call, KIND_UTTERANCE, payload, clientEventId("utterance", call.voiceCallId, turnId)) { ok, ack, code ->
            if (spec !== call || ended) return@submit
            if (!ok) {
                utteranceStates.remove(turnId)
                if (activeGenerationId == gen) {
                    fx.emit("error", mapOf("code" to (code ?: "utterance_submit_failed")))
                    interrupt("utterance_submit_failed", gen)
                }
            } else {
                utteranceStates[turnId] = "delivered"
                applyAck(ack)
                if (ack?.get("sensitiveBlocked") == true && activeGenerationId == gen) {
                    fx.emit("notice", mapOf("code" to "user_sensitive_blocked"))
                    interrupt("user_sensitive_blocked", gen)
                }
            }
        }
    }

    /**
     * A null argument clears unconditionally; otherwise it only clears when the expected id is
     * still the active one.
     */
    private fun clearActiveGeneration(expected: String?) {
        if (expected != null && activeGenerationId != expected) return
        activeGenerationId = null
        fx.setVoiceGeneration("")
    }

    /**
     * Setting ended first makes live() null for any re-entrant call. The end event goes to the
     * server only after markConnected. Its empty identity gives one fixed end id per call.
     */
    private fun hangUpLocked(reason: String, source: String) {
        val call = live() ?: return
        ended = true
        openingHoldUntil = null
        fx.stopMedia(source)
        fx.emit("ended", mapOf("reason" to reason, "source" to source, "submitted" to connected))
        if (!connected) return
        val payload = mutableMapOf<String, Any?>(
            "conversationLocalId" to call.conversationLocalId,
            "voiceCallId" to call.voiceCallId,
            "endReason" to reason
        )
        payload.putAll(call.dmContext)
        submit(call, KIND_END, payload, clientEventId("end", call.voiceCallId, "")) { ok, ack, code ->
            fx.emit("end_ack", mapOf("ok" to ok, "ack" to ack, "reason" to code))
        }
    }

    /**
     * The interrupt control message is always sent. Local TTS stops only when no generation is
     * given or the given one is the active one.
     */
    private fun interrupt(reason: String, generationId: String?) {
        val payload = mutableMapOf<String, Any?>("type" to "interrupt", "reason" to reason)
        if (!generationId.isNullOrEmpty()) payload["generationId"] = generationId
        fx.sendControl(payload)
        if (!generationId.isNullOrEmpty() && activeGenerationId != generationId) return
        fx.stopTts()
    }

    private fun live(): Spec? = spec?.takeIf { !ended }

    private fun spokenEndReason(): String = if (heardUser) "completed" else "cancelled"

    @Synchronized
    fun begin(next: Spec) {
        spec = next
        ended = false
        connected = false
        together = TOGETHER_OFF
        activeGenerationId = null
        sessionState = ""
        heardUser = false
        utteranceStates.clear()
        deliveries.clear()
        stoppedGenerations.clear()
        playingUtteranceId = ""
        micMuted = next.micMuted
        halted = false
        haltReassertAt = null
        billableMs = 0L
        segmentStartedAt = null
        lastKeepaliveBoundary = 0
        deadlineAtMs = null
        lastActivityAt = fx.now()
        endorseInFlight = false
        endorseSeq = 0
        togetherSeq = 0
        openingHoldUntil = null
    }

    // 返回 true 表示已处理该命令；false 表示未处理
    @Synchronized
    fun command(commandType: String, payload: Map<String, Any?>): Boolean {
        // Returns false for no live call, a payload for another voiceCallId, or an unknown command
        // type.
        val call = live() ?: return false
        if (str(payload["voiceCallId"]) != call.voiceCallId) return false
        when (commandType) {
            "miniphonewechat.voice_call_npc_utterance" -> npcUtterance(payload)
            "miniphonewechat.voice_call_playback_stop" -> playbackStop(payload)
            "miniphonewechat.voice_call_listening_suspend" ->
                applyBillingHalt(str(payload["reason"]).ifEmpty { "minute_battery_insufficient" })
            "miniphonewechat.voice_call_force_hangup" -> hangUpLocked(
                if (payload["reason"] == "cancelled") "cancelled" else "completed",
                str(payload["source"]).ifEmpty { "duration_deadline" }
            )
            else -> return false
        }
        return true
    }

    @Synchronized
    fun enterTogether(onDone: (Boolean, Map<String, Any?>?, String?) -> Unit) {
        val call = live()
        if (call == null || !connected || together != TOGETHER_OFF) {
            onDone(false, null, "together_unavailable")
            return
        }
        together = TOGETHER_ENTERING
        val seq = (++togetherSeq).toString()
        val payload = mutableMapOf<String, Any?>("conversationLocalId" to call.conversationLocalId, "voiceCallId" to call.voiceCallId)
        payload.putAll(call.dmContext)
        submit(call, KIND_TOGETHER_START, payload, clientEventId("together_start", call.voiceCallId, seq)) { ok, ack, code ->
            if (spec !== call || ended) {
                onDone(false, null, "voice_call_ended")
                return@submit
            }
            if (!ok) {
                // A failed start still sends a together end with reason "enter_fail" under the
                // same sequence, and the state returns to OFF.
                together = TOGETHER_OFF
                submitTogetherEnd(call, "enter_fail", seq) { _, _ -> }
                onDone(false, null, code)
                return@submit
            }
            together = TOGETHER_ON
            // The deadline is dropped before the ack is applied, so only a deadline in this ack
            // survives. The billing segment is closed, speech stops, and the host mutes and parks.
            deadlineAtMs = null
            applyAck(ack)
            segmentStartedAt?.let { billableMs += maxOf(0L, fx.now() - it) }
            segmentStartedAt = null
            fx.stopTts()
            clearActiveGeneration(null)
            playingUtteranceId = ""
            fx.setMicMuted(true)
            fx.setParked(true)
            fx.emit("together", mapOf("active" to true))
            onDone(true, ack, null)
        }
    }

    @Synchronized
    fun exitTogether(reason: String, onDone: (Boolean, Map<String, Any?>?) -> Unit) {
        val call = live()
        if (call == null || together != TOGETHER_ON) {
            onDone(false, null)
            return
        }
        // LEAVING blocks a second exit. Together mode ends locally even if the server call fails;
        // only the ack is skipped.
        together = TOGETHER_LEAVING
        submitTogetherEnd(call, reason, togetherSeq.toString()) { ok, ack ->
            if (spec !== call || ended) {
                onDone(false, null)
                return@submitTogetherEnd
            }
            together = TOGETHER_OFF
            if (ok) applyAck(ack)
            val now = fx.now()
            lastActivityAt = now
            // Billing resumes and the user's own mute choice is restored unless a billing halt
            // arrived meanwhile.
            if (!halted) {
                segmentStartedAt = now
                fx.setParked(false)
                fx.setMicMuted(micMuted)
            }
            fx.emit("together", mapOf("active" to false))
            onDone(ok, ack)
        }
    }

    private fun submitTogetherEnd(call: Spec, reason: String, seq: String, onResult: (Boolean, Map<String, Any?>?) -> Unit) {
        val payload = mutableMapOf<String, Any?>("conversationLocalId" to call.conversationLocalId, "voiceCallId" to call.voiceCallId)
        payload.putAll(call.dmContext)
        // The identity "<seq>:<reason>", for example "3:enter_fail", keeps end ids distinct per
        // together session and per reason.
        submit(call, KIND_TOGETHER_END, payload, clientEventId("together_end", call.voiceCallId, "$seq:$reason")) { ok, ack, _ -> onResult(ok, ack) }
    }

    /**
     * At most one endorse is in flight, and none is sent while muted. That lets idle time reach
     * IDLE_HANG_MS for a muted user. Resetting lastActivityAt here pushes back the idle hang-up.
     */
    private fun maybeSubmitEndorse(call: Spec) {
        if (endorseInFlight || micMuted) return
        endorseInFlight = true
        endorseSeq++
        lastActivityAt = fx.now()
        fx.emit("special_ticket_pending", mapOf("pending" to true))
        submit(call, KIND_ENDORSE, mapOf("conversationLocalId" to call.conversationLocalId, "voiceCallId" to call.voiceCallId), clientEventId("endorse", call.voiceCallId, endorseSeq.toString())) { ok, _, _ ->
            if (spec !== call || ended) return@submit
            endorseInFlight = false
            // On failure the pending ticket indicator is withdrawn. lastActivityAt is not reset,
            // so a later tick may try again.
            if (ok) lastActivityAt = fx.now() else fx.emit("special_ticket_pending", mapOf("pending" to false))
        }
    }

    @Synchronized
    fun rvControl(payload: Map<String, Any?>) {
        // The first when handles turn, interrupt and playback messages. The second handles
        // transcripts, text, state, errors and session end. A type matches at most one of them.
        val call = live() ?: return
        val type = str(payload["type"])
        val turnId = str(payload["turnId"])
        var generationId = str(payload["generationId"])
        val text = str(payload["text"])
        when (type) {
            "awaiting_reply", "final_transcript" -> {
                // The generation defaults to "reactive:<turnId>", or stays empty without a turn
                // id.
                if (generationId.isEmpty()) generationId = if (turnId.isNotEmpty()) "reactive:$turnId" else ""
                val suppressed = userListenSuppressed()
                // During the opening hold, user speech only tells the session to drop its
                // generation. Local TTS and the active generation are left alone.
                if (suppressed != null) {
                    if (generationId.isNotEmpty()) {
                        fx.sendControl(mapOf("type" to "interrupt", "reason" to suppressed, "generationId" to generationId))
                    }
                    return
                }
                if (generationId.isNotEmpty()) setActiveGeneration(generationId)
                if (type == "final_transcript") {
                    if (halted) return
                    if (text.isNotEmpty()) heardUser = true
                    // A final of one meaningful character marks the user as heard but does not
                    // reset the idle timer.
                    if (isValidAsrFinalForIdle(text)) lastActivityAt = fx.now()
                    fx.emit("final", mapOf("turnId" to turnId, "text" to text, "generationId" to generationId))
                } else {
                    val userText = str(payload["userText"]).ifEmpty { text }
                    if (userText.isNotEmpty()) heardUser = true
                    // Like userText, the transcript falls back to text when payload userText is
                    // blank.
                    awaitingReply(call, turnId, str(payload["userText"]).ifEmpty { text }, generationId)
                }
            }
            "interrupt" -> fx.emit("interrupt", mapOf("reason" to str(payload["reason"]), "generationId" to generationId))
            "playback_stop" -> {
                // Only a "reactive:" or "proactive:" id with a non-empty suffix, matching the
                // active generation, is stopped.
                if (!(generationId.startsWith("reactive:") && generationId.length > "reactive:".length)
                    && !(generationId.startsWith("proactive:") && generationId.length > "proactive:".length)
                ) return
                if (activeGenerationId != generationId) return
                fx.stopTts()
                clearActiveGeneration(generationId)
                fx.emit("interrupt", mapOf("reason" to (str(payload["reason"]).ifEmpty { "playback_stop" }), "generationId" to generationId))
            }
        }
        when (type) {
            "partial_transcript" ->
                if (userListenSuppressed() == null && !halted) fx.emit("partial", mapOf("text" to text))
            "npc_text" ->
                fx.emit("npc_text", mapOf("turnId" to turnId, "text" to text, "generationId" to generationId))
            "state" -> {
                sessionState = str(payload["state"])
                // Listening without a generation id means no reply is pending, so the active
                // generation is forgotten.
                if (sessionState == "listening" && generationId.isEmpty()) clearActiveGeneration(null)
                if (sessionState == "speaking" || sessionState == "thinking") lastActivityAt = fx.now()
                fx.emit("state", mapOf("state" to sessionState))
            }
            "error" -> {
                val code = str(payload["code"])
                val fatal = payload["fatal"] == true
                fx.emit("session_error", mapOf("code" to code, "message" to str(payload["message"]), "fatal" to fatal))
                // A fatal session error hangs up only outside together mode; there it is reported
                // but ignored.
                if (fatal && together == TOGETHER_OFF) hangUpLocked(spokenEndReason(), if (code.isNotEmpty()) "session_error:$code" else "session_error")
            }
            "session_ended", "end_ack" -> if (together == TOGETHER_OFF) hangUpLocked(spokenEndReason(), "voice_session_ended")
        }
    }

    @Synchronized
    fun tick() {
        // The order matters. The opening hold times out first. While halted, only the ASR suspend
        // is reasserted, and deadline, keepalive and idle checks wait. In together mode everything
        // after the hold check is skipped.
        val call = live() ?: return
        if (!connected) return
        val now = fx.now()
        openingHoldUntil?.let { if (now >= it) unlockOpeningHold("timeout_10s") }
        if (halted) {
            haltReassertAt?.let { due ->
                if (now >= due) {
                    haltReassertAt = null
                    fx.setMicMuted(true)
                    fx.sendControl(mapOf("type" to "asr_suspend"))
                }
            }
            return
        }
        if (together != TOGETHER_OFF) return
        deadlineAtMs?.let { if (now >= it) { hangUpLocked("completed", "duration_deadline"); return } }
        maybeSubmitKeepalive(call, now)
        // While the NPC speaks or thinks, the idle clock is held at now. Otherwise, for example,
        // 60 s idle submits an endorse and 120 s idle hangs up; both can fire in the same tick.
        if (sessionState == "speaking" || sessionState == "thinking") lastActivityAt = now
        else {
            val idleMs = now - lastActivityAt
            if (idleMs >= IDLE_ENDORSE_MS) maybeSubmitEndorse(call)
            if (idleMs >= IDLE_HANG_MS) hangUpLocked("completed", "idle_no_asr_tts")
        }
    }

    /**
     * Returns the reason text used when interrupting, or null once no hold is active.
     */
    private fun userListenSuppressed(): String? = if (openingHoldUntil != null) "opening_hold" else null

    private fun unlockOpeningHold(reason: String) {
        if (openingHoldUntil == null) return
        openingHoldUntil = null
        fx.emit("opening_hold", mapOf("active" to false, "reason" to reason))
    }

    private fun maybeSubmitKeepalive(call: Spec, at: Long) {
        // Example: with 50 000 ms closed and a segment open for 70 000 ms, the total is 120 000
        // ms, so the boundary is 2. It is sent if the last boundary reported was below 2; a jump
        // from 0 straight to 2 skips minute 1.
        val total = billableMs + (segmentStartedAt?.let { maxOf(0L, at - it) } ?: 0L)
        val boundary = (total / 60_000L).toInt()
        if (boundary < 1 || boundary <= lastKeepaliveBoundary) return
        lastKeepaliveBoundary = boundary
        submit(call, KIND_KEEPALIVE_MINUTE, mapOf("conversationLocalId" to call.conversationLocalId, "voiceCallId" to call.voiceCallId, "billableMinuteBoundary" to boundary), clientEventId("keepalive_minute", call.voiceCallId, boundary.toString())) { ok, ack, _ ->
            if (spec !== call || ended) return@submit
            // On failure the boundary steps back one, unless a newer one has been recorded, so a
            // later tick sends it again.
            if (!ok) { if (lastKeepaliveBoundary == boundary) lastKeepaliveBoundary = boundary - 1; return@submit }
            if (ack?.get("billingHalt") == true) applyBillingHalt("ack")
        }
    }

    @Synchronized
    fun markConnected(durationDeadlineAtMs: Long?, openingHold: Boolean): Boolean {
        if (live() == null || connected) return false
        connected = true
        val at = fx.now()
        segmentStartedAt = if (halted) null else at
        deadlineAtMs = durationDeadlineAtMs
        lastActivityAt = at
        openingHoldUntil = if (openingHold) at + OPENING_HOLD_MS else null
        return true
    }

    @Synchronized
    fun nativePlaybackStarted(turnId: String, generationId: String) {
        if (live() == null) return
        fx.emit("playback_start", mapOf("turnId" to turnId, "generationId" to generationId))
    }

    @Synchronized
    fun nativePlaybackEnded(turnId: String, generationId: String, outcome: String) {
        val call = live() ?: return
        // Only these three outcomes are terminal; any other outcome is only forwarded as
        // playback_end.
        val terminal = outcome == "completed" || outcome == "aborted" || outcome == "failed"
        if (playingUtteranceId.isNotEmpty() && activeGenerationId == generationId) {
            playingUtteranceId = ""
        }
        // 主动 generation 到达终态（completed/aborted/failed）时解锁开场门闩
        if (terminal && generationId.startsWith("proactive:") && openingHoldUntil != null) {
            unlockOpeningHold("playback_$outcome")
        }
        fx.emit("playback_end", mapOf("turnId" to turnId, "generationId" to generationId, "outcome" to outcome))
        if (!terminal || generationId.isEmpty()) return
        // Each generation's terminal report reuses one event id derived from the generation id.
        // The result is ignored.
        submit(
            call,
            KIND_PLAYBACK_TERMINAL,
            mapOf("voiceCallId" to call.voiceCallId, "generationId" to generationId, "outcome" to outcome),
            clientEventId("npc_playback_terminal", call.voiceCallId, generationId)
        ) { _, _, _ -> }
        if (activeGenerationId == generationId) clearActiveGeneration(generationId)
    }

    @Synchronized
    fun getVoiceCallId(): String? = live()?.voiceCallId

    @Synchronized
    fun hangUp(reason: String, source: String): Boolean {
        live() ?: return false
        hangUpLocked(reason, source)
        return connected
    }

    @Synchronized
    fun hangUpFromSystem(source: String) {
        live() ?: return
        hangUpLocked(spokenEndReason(), source)
    }

    @Synchronized
    fun setMuted(muted: Boolean) {
        if (live() == null) return
        // While halted the mic can be muted but not unmuted. In together mode the choice is only
        // stored and applied on exit.
        if (halted && !muted) return
        micMuted = muted
        if (together == TOGETHER_OFF) fx.setMicMuted(muted)
        fx.emit("mic_muted", mapOf("muted" to muted))
    }

    private fun setActiveGeneration(id: String) {
        activeGenerationId = id
        fx.setVoiceGeneration(id)
    }

    private fun submit(
        call: Spec,
        kind: String,
        payload: Map<String, Any?>,
        clientEventId: String,
        onResult: (Boolean, Map<String, Any?>?, String?) -> Unit
    ) {
        // The base is copied, so per-envelope fields never modify Spec.envelopeBase.
        val envelope = LinkedHashMap<String, Any?>(call.envelopeBase)
        envelope["clientEventId"] = clientEventId
        envelope["kind"] = kind
        envelope["payload"] = payload
        envelope["emittedAt"] = fx.isoNow()
        fx.submit(envelope) { ok, ack, code ->
            synchronized(this) {
                onResult(ok, ack, code)
            }
        }
    }

    private fun npcUtterance(p: Map<String, Any?>) {
        val text = str(p["text"])
        if (text.isEmpty() || together != TOGETHER_OFF) return
        // Speech is dropped if it is blank, in together mode, of an unknown mode, or has an
        // unresolvable generation. Reactive speech must also belong to the active generation.
        val deliveryMode = str(p["deliveryMode"]).takeIf { it == "reactive" || it == "proactive" } ?: return
        val utteranceId = p["utteranceId"]?.toString()?.trim() ?: ""
        val generationId = resolveGenerationId(p["generationId"], deliveryMode, str(p["sessionTurnId"]), utteranceId) ?: return
        if (deliveryMode == "reactive" && activeGenerationId != generationId) return
        val messageType = if (deliveryMode == "reactive") "npc_reply" else "npc_speak"
        val dedupe = "$messageType:$generationId"
        // A stopped generation or any existing delivery for the key ends the attempt before
        // anything is sent.
        if (generationId in stoppedGenerations || deliveries.containsKey(dedupe)) return
        deliveries[dedupe] = "in_flight"
        lastActivityAt = fx.now()
        fx.emit("npc_utterance_meta", mapOf("utteranceUuid" to str(p["utteranceUuid"]), "utteranceId" to utteranceId, "text" to text, "languageGateRequired" to (p["languageGateRequired"] == true)))
        val command = mutableMapOf<String, Any?>("type" to messageType, "text" to text)
        if (deliveryMode == "proactive") {
            // A proactive line without an utterance id, or one that would cut into a different
            // reactive reply, is recorded as terminal so it is never retried.
            if (utteranceId.isEmpty()) {
                deliveries[dedupe] = "terminal"
                return
            }
            if (activeGenerationId?.startsWith("reactive:") == true && activeGenerationId != generationId) {
                deliveries[dedupe] = "terminal"
                return
            }
            setActiveGeneration(generationId)
            command["utteranceId"] = utteranceId
            command["generationId"] = generationId
            command["gateFromAccept"] = true
        } else {
            val turnId = str(p["sessionTurnId"])
            if (turnId.isEmpty()) {
                deliveries[dedupe] = "terminal"
                return
            }
            command["turnId"] = turnId
            command["generationId"] = generationId
        }
        // Optional TTS settings are copied only when present: strings when non-blank, speed and
        // volume only as finite numbers in their original form.
        listOf("ttsScript", "ttsVoiceId", "ttsLanguage", "ttsEmotion", "ttsModel").forEach {
            str(p[it]).takeIf { value -> value.isNotEmpty() }?.let { value -> command[it] = value }
        }
        listOf("ttsSpeed", "ttsVolume").forEach {
            (p[it] as? Number)?.toDouble()?.takeIf { value -> value.isFinite() }?.let { _ -> command[it] = p[it] }
        }
        // When the send fails, the dedupe entry is removed so a redelivered command can try again.
        if (!fx.sendControl(command)) {
            deliveries.remove(dedupe)
            return
        }
        deliveries[dedupe] = "delivered"
        if (utteranceId.isNotEmpty() && activeGenerationId == generationId) playingUtteranceId = utteranceId
    }

    private fun playbackStop(p: Map<String, Any?>) {
        val reason = str(p["reason"]).ifEmpty { "playback_stop" }
        val utteranceId = p["utteranceId"]?.toString()?.trim() ?: ""
        val generationId = str(p["generationId"])
        // Without a valid mode, it is reactive if the id has the reactive prefix or a session turn
        // id is given. Example: "reactive:t3" gives turn "t3" and resolves back to "reactive:t3".
        val deliveryMode = str(p["deliveryMode"]).takeIf { it == "reactive" || it == "proactive" }
            ?: if (generationId.startsWith("reactive:") || str(p["sessionTurnId"]).isNotEmpty()) "reactive" else "proactive"
        val resolved = resolveGenerationId(
            generationId,
            deliveryMode,
            str(p["sessionTurnId"]).ifEmpty { if (generationId.startsWith("reactive:")) generationId.removePrefix("reactive:") else "" },
            utteranceId
        ) ?: return
        // Both delivery keys are marked terminal, so speech for this generation that arrives later
        // is dropped.
        stoppedGenerations.add(resolved)
        deliveries["npc_reply:$resolved"] = "terminal"
        deliveries["npc_speak:$resolved"] = "terminal"
        val toast = str(p["toast"])
        // A stop aimed at a proactive utterance other than the one playing only shows the toast.
        if (deliveryMode == "proactive" && playingUtteranceId.isNotEmpty() && utteranceId.isNotEmpty() && playingUtteranceId != utteranceId) {
            if (toast.isNotEmpty()) fx.emit("toast", mapOf("toast" to toast))
            return
        }
        val active = activeGenerationId == resolved
        if (deliveryMode == "proactive") {
            // Proactive stops always send a cancel; local TTS stops only if that generation is
            // active. Reactive stops interrupt only when active.
            fx.sendControl(mapOf("type" to "npc_speak_cancel", "utteranceId" to utteranceId, "generationId" to resolved))
            if (active) fx.stopTts()
        }
        if (active) {
            if (deliveryMode == "reactive" || playingUtteranceId == utteranceId) playingUtteranceId = ""
            if (deliveryMode == "reactive") interrupt(reason, resolved)
        }
        if (toast.isNotEmpty()) fx.emit("toast", mapOf("toast" to toast))
    }
}
