/*
 * Stateless helpers that build and check the frames of a realtime voice WebSocket link. There are
 * three kinds of frame: a little-endian binary TTS downlink frame tagged with RVV2_MAGIC, a
 * big-endian gateway stream header tagged with GATEWAY_CLIENT_MAGIC that wraps payloads such as
 * the opcode-prefixed PCM uplink frame, and JSON control messages stamped with protocolVersion.
 * Each pack function rejects its own input by returning null, and each parse function does the
 * same for input it cannot read. The boolean predicates gate playback by comparing an active
 * generation id or token against incoming ones, which the caller supplies, since nothing is stored
 * here. The last helpers turn a reconnect attempt number and a grace window into the next retry
 * delay.
 */
package com.briridor.miniphone.realtimevoice

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.math.min
import kotlin.math.pow

import org.json.JSONObject

object RealtimeVoiceWsProtocol {
    /**
     * The first four bytes of every TTS downlink frame must equal these ASCII bytes.
     */
    val RVV2_MAGIC = "RVV2".toByteArray(Charsets.US_ASCII)
    /**
     * The first four bytes of every gateway stream frame must equal these ASCII bytes.
     */
    val GATEWAY_CLIENT_MAGIC = "CGS1".toByteArray(Charsets.US_ASCII)
    const val PROTOCOL_VERSION = 1
    const val OPCODE_PCM_UPLINK: Byte = 0x01
    const val KIND_TTS_COMPLETE: Byte = 0x01
    /**
     * 4 magic + 1 version + 1 kind + 3×2 string lengths + 4 audio length = 16.
     */
    const val RVV2_HEADER_BYTES = 16
    /**
     * 4 magic + 1 version + 1 flags + 4 stream id + 4 sequence = 14.
     */
    const val GATEWAY_CLIENT_HEADER_BYTES = 14
    const val GATEWAY_CONTROL_FLAG: Byte = 0x01
    const val MAX_PCM_PAYLOAD_BYTES = 32768
    const val MAX_CONTROL_JSON_BYTES = 64 * 1024
    const val MAX_TTS_AUDIO_BYTES = 5 * 1024 * 1024
    const val MAX_DECODED_PCM_BYTES = 4 * 1024 * 1024
    const val MAX_TURN_ID_LEN = 256
    const val MAX_GENERATION_ID_LEN = 256
    const val MAX_MIME_LEN = 128
    const val MAX_TTS_DURATION_MS = 120_000L
    const val DEFAULT_WS_RECONNECT_GRACE_MS = 15_000L
    const val RECONNECT_BACKOFF_MAX_MS = 2_000L
    const val PLAYBACK_LISTEN_MODE_AEC_DUPLEX = "aec_duplex"
    /**
     * Each access builds a new decoder, so calls never share decoder state, and REPORT makes
     * malformed bytes throw instead of being silently replaced.
     */
    private val strictUtf8Decoder
        get() = Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)

    enum class AuthorizationTokenRejectReason {
        INVALID_CHARACTERS
    }

    enum class ControlRejectReason {
        NOT_OBJECT,
        TYPE_REQUIRED,
        VERSION_MISMATCH,
        TOO_LARGE,
    }

    /**
     * As with any data class holding an array, equals and hashCode compare audio by reference, not
     * by content.
     */
    data class TtsDownlink(
        val generationId: String,
        val turnId: String,
        val mimeType: String,
        val audio: ByteArray,
    )

    // Little-endian header: magic, version, kind, three u16 string lengths, u32 audio length.
    fun packRvV2Tts(
        generationId: String,
        turnId: String,
        mimeType: String,
        audio: ByteArray,
    ): ByteArray? {
        val gen = generationId.toByteArray(Charsets.UTF_8)
        val turn = turnId.toByteArray(Charsets.UTF_8)
        val mime = mimeType.toByteArray(Charsets.UTF_8)
        /**
         * Limits are checked against UTF-8 byte counts, not character counts, and they keep each
         * length within the u16 field.
         */
        if (gen.size > MAX_GENERATION_ID_LEN || turn.size > MAX_TURN_ID_LEN || mime.size > MAX_MIME_LEN) return null
        if (audio.size > MAX_TTS_AUDIO_BYTES) return null
        val buf = ByteBuffer.allocate(RVV2_HEADER_BYTES + gen.size + turn.size + mime.size + audio.size)
            .order(ByteOrder.LITTLE_ENDIAN)
        buf.put(RVV2_MAGIC)
        buf.put(PROTOCOL_VERSION.toByte())
        /**
         * The kind byte is 1, which parseRvV2Tts requires.
         */
        buf.put(1.toByte())
        buf.putShort(gen.size.toShort())
        buf.putShort(turn.size.toShort())
        buf.putShort(mime.size.toShort())
        buf.putInt(audio.size)
        buf.put(gen)
        buf.put(turn)
        buf.put(mime)
        buf.put(audio)
        return buf.array()
    }

    fun parseAuthorizationToken(raw: String?): Pair<String?, AuthorizationTokenRejectReason?> {
        val token = raw?.trim().orEmpty()
        // A null or blank token gives (null, null), meaning no token and no rejection, which
        // differs from an invalid one.
        if (token.isEmpty()) return null to null
        for (ch in token) {
            if (ch == '\r' || ch == '\n' || ch == '\u0000') {
                return null to AuthorizationTokenRejectReason.INVALID_CHARACTERS
            }
        }
        for (ch in token) {
            // Rejects every character below space, tab included, and DEL.
            if (ch < ' ' || ch == '\u007f') {
                return null to AuthorizationTokenRejectReason.INVALID_CHARACTERS
            }
        }
        return token to null
    }

    fun parseRvV2Tts(data: ByteArray): TtsDownlink? {
        if (data.size < RVV2_HEADER_BYTES) return null
        if (!data.copyOfRange(0, 4).contentEquals(RVV2_MAGIC)) return null
        if (data[4].toInt() != PROTOCOL_VERSION || data[5].toInt() != 1) return null
        val genLen = readU16LE(data, 6) ?: return null
        val turnLen = readU16LE(data, 8) ?: return null
        val mimeLen = readU16LE(data, 10) ?: return null
        // A length above Int.MAX_VALUE reads back negative and then fails the
        // 0..MAX_TTS_AUDIO_BYTES check below.
        val audioLen = readU32LE(data, 12) ?: return null
        // The generation and turn ids must be non-empty, while the MIME type may be empty.
        if (genLen !in 1..MAX_GENERATION_ID_LEN || turnLen !in 1..MAX_TURN_ID_LEN) return null
        if (mimeLen !in 0..MAX_MIME_LEN || audioLen !in 0..MAX_TTS_AUDIO_BYTES) return null
        var offset = RVV2_HEADER_BYTES
        val generationId = readUtf8(data, offset, genLen, MAX_GENERATION_ID_LEN, allowEmpty = false) ?: return null
        // The generation id must also have a reactive: or proactive: prefix followed by at least
        // one character.
        if (parseWireGenerationId(generationId) == null) return null
        offset += genLen
        val turnId = readUtf8(data, offset, turnLen, MAX_TURN_ID_LEN, allowEmpty = false) ?: return null
        offset += turnLen
        val mimeType = readUtf8(data, offset, mimeLen, MAX_MIME_LEN, allowEmpty = true) ?: return null
        offset += mimeLen
        // The frame must end exactly after the audio. For example, genLen 12, turnLen 5, mimeLen 0
        // and audioLen 100 need exactly 16+12+5+0+100 = 133 bytes, so both trailing and missing
        // bytes are rejected.
        if (offset + audioLen != data.size) return null
        val audio = data.copyOfRange(offset, offset + audioLen)
        return TtsDownlink(generationId, turnId, mimeType, audio)
    }

    fun serializeControl(msg: JSONObject): String? {
        // Parsing the text into a new object leaves the caller's msg without the added field.
        val withVersion = JSONObject(msg.toString())
        withVersion.put("protocolVersion", PROTOCOL_VERSION)
        val text = withVersion.toString()
        // The limit applies to the final text, including the protocolVersion field added above.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_CONTROL_JSON_BYTES) return null
        return text
    }

    // Big-endian header: magic, version, flags, u32 stream id, u32 sequence.
    fun packGatewayStream(
        streamId: Long,
        sequence: Long,
        flags: Byte = 0,
        payload: ByteArray,
    ): ByteArray? {
        // The stream id must fit an unsigned 32-bit field and be non-zero.
        if (streamId <= 0L || streamId > 0xFFFFFFFFL) return null
        val buf = ByteBuffer.allocate(GATEWAY_CLIENT_HEADER_BYTES + payload.size)
            .order(ByteOrder.BIG_ENDIAN)
        buf.put(GATEWAY_CLIENT_MAGIC)
        buf.put(PROTOCOL_VERSION.toByte())
        buf.put(flags)
        // toInt keeps the low 32 bits, so 0xFFFFFFFF is written as FF FF FF FF.
        buf.putInt(streamId.toInt())
        // Only the low 32 bits of the sequence are sent.
        buf.putInt(sequence.toInt())
        buf.put(payload)
        return buf.array()
    }

    fun unpackGatewayStream(
        data: ByteArray,
        expectedStreamId: Long,
    ): ByteArray? {
        if (data.size < GATEWAY_CLIENT_HEADER_BYTES) return null
        if (!data.copyOfRange(0, 4).contentEquals(GATEWAY_CLIENT_MAGIC)) return null
        val buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        buf.position(4)
        if (buf.get().toInt() != PROTOCOL_VERSION) return null
        // The flags byte is read only to move past it.
        buf.get()
        // Masking reads the id as unsigned, so FF FF FF FF becomes 4294967295 and can equal
        // expectedStreamId.
        val sid = buf.int.toLong() and 0xFFFFFFFFL
        // The sequence is skipped, so the returned payload starts at byte 14.
        buf.int
        if (sid != expectedStreamId) return null
        return data.copyOfRange(GATEWAY_CLIENT_HEADER_BYTES, data.size)
    }

    fun gatewayConnectFrame(accessToken: String, deviceId: String): String? {
        // Blank credentials give null, so no connect frame is sent.
        if (accessToken.isBlank() || deviceId.isBlank()) return null
        return JSONObject()
            .put("type", "connect")
            .put("protocolVersion", PROTOCOL_VERSION)
            .put("accessToken", accessToken)
            .put("deviceId", deviceId)
            .toString()
    }

    fun gatewayOpenFrame(
        requestId: String,
        streamId: Long,
        voiceCallId: String,
        ttsVoiceId: String,
        displayName: String,
        sampleRate: Int,
    ): String? {
        if (streamId <= 0L || voiceCallId.isBlank() || ttsVoiceId.isBlank()) return null
        return JSONObject()
            .put("type", "stream.open")
            .put("id", requestId)
            .put("streamId", streamId)
            .put("streamType", "realtime.voice")
            .put("subjectId", voiceCallId)
            .put(
                "metadata",
                JSONObject()
                    .put("codec", "pcm_s16le")
                    .put("sampleRate", sampleRate)
                    .put("channels", 1)
                    .put("ttsVoiceId", ttsVoiceId)
                    .put("displayName", displayName),
            )
            .toString()
    }

    fun buildPcmFrame(pcm: ByteArray): ByteArray? {
        // The PCM payload must be 1 to 32768 bytes, which makes the frame 2 to 32769 bytes with
        // the opcode.
        if (pcm.isEmpty() || pcm.size > MAX_PCM_PAYLOAD_BYTES) return null
        return byteArrayOf(OPCODE_PCM_UPLINK) + pcm
    }

    fun parseWireGenerationId(value: Any?): String? {
        val trimmed = (value as? String)?.trim().orEmpty()
        // For example, " reactive:abc " returns "reactive:abc", while "reactive:" alone, a
        // non-String value or an unknown prefix returns null.
        if (trimmed.startsWith("reactive:") && trimmed.length > "reactive:".length) return trimmed
        if (trimmed.startsWith("proactive:") && trimmed.length > "proactive:".length) return trimmed
        return null
    }

    fun shouldAdoptEmptyActive(active: String, incoming: String): Boolean =
        active.trim().isEmpty() && parseWireGenerationId(incoming) != null

    fun shouldConsumeEmptyAdopt(allowed: Boolean, active: String, incoming: String): Boolean =
        allowed && shouldAdoptEmptyActive(active, incoming)

    fun generationMatches(active: String, incoming: String): Boolean {
        val a = active.trim()
        // A well-formed incoming id is compared in trimmed form; any other incoming id is compared
        // as given after trimming.
        val b = (parseWireGenerationId(incoming) ?: incoming).trim()
        return a.isNotEmpty() && b.isNotEmpty() && a == b
    }

    fun shouldApplyPlaybackStop(
        activeGenerationId: String,
        controlGenerationId: Any?,
        controlTurnId: Any? = null,
        playingTurnId: String? = null,
    ): Boolean {
        val cid = parseWireGenerationId(controlGenerationId) ?: return false
        if (!generationMatches(activeGenerationId, cid)) return false
        val turnId = (controlTurnId as? String)?.trim().orEmpty()
        // The turn ids are compared only when both are non-empty. If either is missing, a matching
        // generation is enough.
        if (turnId.isNotEmpty() && playingTurnId?.trim().orEmpty().isNotEmpty() && turnId != playingTurnId?.trim()) {
            return false
        }
        return true
    }

    fun shouldDeliverTtsDownlink(active: String, incoming: String): Boolean =
        generationMatches(active, incoming) || shouldAdoptEmptyActive(active, incoming)

    fun computeDuplexVerified(aecVerified: Boolean, isolatedRoute: Boolean): Boolean =
        isolatedRoute || aecVerified

    fun isTerminalControlType(type: String): Boolean {
        val t = type.trim()
        return t == "session_ended" || t == "end_ack"
    }

    fun isTerminalWsClose(code: Int, reason: String): Boolean {
        // Only the standard normal-closure code 1000 can be terminal, and only when the reason
        // text matches.
        if (code != 1000) return false
        val text = reason.trim().lowercase()
        return text == "session_end" ||
            text == "session_ending" ||
            text == "session_gone"
    }

    fun isProtocolVersionOne(value: Any?): Boolean =
        when (value) {
            is Int -> value == PROTOCOL_VERSION
            is Long -> value == PROTOCOL_VERSION.toLong()
            is Number -> value.toDouble() == PROTOCOL_VERSION.toDouble() && value.toLong() == PROTOCOL_VERSION.toLong()
            else -> false
        }

    fun validateControlJson(json: JSONObject): ControlRejectReason? {
        val type = json.optString("type")
        if (type.trim().isEmpty()) return ControlRejectReason.TYPE_REQUIRED
        // A missing field and a wrong value both give VERSION_MISMATCH.
        if (!json.has("protocolVersion") || !isProtocolVersionOne(json.opt("protocolVersion"))) {
            return ControlRejectReason.VERSION_MISMATCH
        }
        return null
    }

    fun validateControlTextUtf8(text: String): ControlRejectReason? {
        if (text.toByteArray(Charsets.UTF_8).size > MAX_CONTROL_JSON_BYTES) {
            return ControlRejectReason.TOO_LARGE
        }
        return null
    }

    fun shouldProceedWithCaptureStartup(terminalHandled: Boolean, wsToken: Long, boundToken: Long): Boolean =
        !terminalHandled && wsToken != 0L && wsToken == boundToken

    fun shouldProceedWithConnectStartup(
        startupEpoch: Long,
        currentEpoch: Long,
        terminalHandled: Boolean,
        wsToken: Long,
        boundToken: Long,
    ): Boolean = startupEpoch != 0L && startupEpoch == currentEpoch &&
        shouldProceedWithCaptureStartup(terminalHandled, wsToken, boundToken)

    fun reconnectBackoffDelayMs(attempt: Int): Long {
        // Doubling from 250 ms gives attempt 1 → 250, 2 → 500, 3 → 1000, 4 → 2000 and 5 → 4000,
        // which is capped to 2000. Attempts of 0 or less give 250.
        val base = 250.0 * 2.0.pow((attempt - 1).coerceAtLeast(0))
        return min(base.toLong(), RECONNECT_BACKOFF_MAX_MS)
    }

    fun nextReconnectDelayMs(
        attempt: Int,
        disconnectedAtMs: Long,
        graceMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ): Long? {
        // A clock earlier than disconnectedAtMs counts as zero elapsed. For example, with grace
        // 15000, 14000 ms elapsed and attempt 4, the delay is min(2000, 1000) = 1000, and null
        // means the grace window is over.
        val remaining = graceMs - (nowMs - disconnectedAtMs).coerceAtLeast(0L)
        if (remaining <= 0L) return null
        return min(reconnectBackoffDelayMs(attempt), remaining)
    }

    fun clampReconnectGraceMs(clientMs: Long?): Long =
        (clientMs ?: DEFAULT_WS_RECONNECT_GRACE_MS).coerceIn(1L, DEFAULT_WS_RECONNECT_GRACE_MS)

    private fun readU16LE(data: ByteArray, offset: Int): Int? {
        if (offset + 2 > data.size) return null
        // The mask turns the signed short into 0..65535.
        return ByteBuffer.wrap(data, offset, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xFFFF
    }

    private fun readU32LE(data: ByteArray, offset: Int): Int? {
        if (offset + 4 > data.size) return null
        return ByteBuffer.wrap(data, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int
    }

    // An allowed empty field (the MIME type) falls back to audio/mpeg.
    private fun readUtf8(
        data: ByteArray,
        offset: Int,
        length: Int,
        maxLength: Int,
        allowEmpty: Boolean,
    ): String? {
        // A negative length or a field that runs past the end of the data gives null.
        if (length !in 0..maxLength || offset + length > data.size) return null
        if (length == 0) return if (allowEmpty) "audio/mpeg" else null
        return try {
            // Invalid UTF-8 throws inside the decoder and comes back as null.
            strictUtf8Decoder.decode(ByteBuffer.wrap(data, offset, length)).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }
}
