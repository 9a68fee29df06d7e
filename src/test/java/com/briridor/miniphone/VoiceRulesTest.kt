package com.briridor.miniphone

import com.briridor.miniphone.realtimevoice.RealtimeVoiceWsProtocol
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the voice call rests on: VoiceCallRuntime's state machine and the wire protocol. */
class VoiceRulesTest {
  /** Records what the runtime asks of the plugin; submits are answered by [answer]. */
  private class Effects : VoiceCallRuntime.Effects {
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    val controls = mutableListOf<Map<String, Any?>>()
    val submits = mutableListOf<Map<String, Any?>>()
    var answer: Map<String, Any?>? = mapOf("type" to "ack")
    var clock = 1_000L
    var muted = false
    var generation = ""
    var stoppedMedia: String? = null

    override fun submit(envelope: Map<String, Any?>, onResult: (Boolean, Map<String, Any?>?, String?) -> Unit) {
      submits += envelope
      onResult(answer != null, answer, if (answer == null) "signal_error" else null)
    }
    override fun sendControl(payload: Map<String, Any?>): Boolean { controls += payload; return true }
    override fun stopTts() {}
    override fun stopMedia(reason: String) { stoppedMedia = reason }
    override fun setMicMuted(muted: Boolean) { this.muted = muted }
    override fun setParked(parked: Boolean) {}
    override fun setVoiceGeneration(generationId: String) { generation = generationId }
    override fun parseIsoMs(value: String): Long? = value.toLongOrNull()
    override fun isoNow(): String = "2026-01-01T00:00:00Z"
    override fun now(): Long = clock
    override fun emit(event: String, data: Map<String, Any?>) { events += event to data }
    fun names() = events.map { it.first }
  }

  private fun connectedCall(fx: Effects): VoiceCallRuntime {
    val runtime = VoiceCallRuntime(fx)
    runtime.begin(VoiceCallRuntime.Spec("call-1", "conv-1", mapOf("appId" to "a"), mapOf("peerId" to "p"), false))
    assertTrue(runtime.markConnected(null, false))
    return runtime
  }

  @Test
  fun aTurnMakesItsGenerationActiveAndSubmitsTheUtteranceOnce() {
    val fx = Effects()
    val runtime = connectedCall(fx)
    runtime.rvControl(mapOf("type" to "state", "state" to "thinking"))
    runtime.rvControl(mapOf("type" to "awaiting_reply", "turnId" to "t1", "userText" to "hello there"))
    runtime.rvControl(mapOf("type" to "awaiting_reply", "turnId" to "t1", "userText" to "hello there"))
    assertEquals("reactive:t1", fx.generation)
    assertEquals(1, fx.submits.count { it["kind"] == VoiceCallRuntime.KIND_UTTERANCE })
    assertEquals("thinking", fx.events.first { it.first == "state" }.second["state"])

    // A reactive NPC line for the active generation becomes npc_reply; one for another turn is dropped.
    assertTrue(runtime.command("miniphonewechat.voice_call_npc_utterance",
      mapOf("voiceCallId" to "call-1", "deliveryMode" to "reactive", "sessionTurnId" to "t1", "text" to "hi")))
    assertFalse(runtime.command("miniphonewechat.voice_call_npc_utterance", mapOf("voiceCallId" to "other", "text" to "x")))
    runtime.command("miniphonewechat.voice_call_npc_utterance",
      mapOf("voiceCallId" to "call-1", "deliveryMode" to "reactive", "sessionTurnId" to "t9", "text" to "late"))
    assertEquals(listOf("reactive:t1"), fx.controls.filter { it["type"] == "npc_reply" }.map { it["generationId"] })

    runtime.nativePlaybackEnded("t1", "reactive:t1", "completed")
    assertEquals("", fx.generation)
    assertTrue(fx.submits.any { it["kind"] == VoiceCallRuntime.KIND_PLAYBACK_TERMINAL })
  }

  @Test
  fun generationIdsFollowTheDeliveryMode() {
    assertEquals("reactive:t1", VoiceCallRuntime.resolveGenerationId(null, "reactive", "t1", ""))
    assertEquals("proactive:u1", VoiceCallRuntime.resolveGenerationId("proactive:u1", "proactive", "", "u1"))
    assertNull(VoiceCallRuntime.resolveGenerationId("reactive:t2", "reactive", "t1", ""))
    assertNull(VoiceCallRuntime.resolveGenerationId(null, "proactive", "t1", ""))
  }

  @Test
  fun hangUpEndsOnceAndSubmitsOnlyForAConnectedCall() {
    val fx = Effects()
    val runtime = connectedCall(fx)
    assertTrue(runtime.hangUp("completed", "user"))
    assertFalse(runtime.hangUp("completed", "user"))
    assertEquals(1, fx.names().count { it == "ended" })
    assertEquals("user", fx.stoppedMedia)
    assertTrue(fx.submits.any { it["kind"] == VoiceCallRuntime.KIND_END })
    assertNull(runtime.getVoiceCallId())

    val early = Effects()
    val unconnected = VoiceCallRuntime(early)
    unconnected.begin(VoiceCallRuntime.Spec("call-2", "conv", emptyMap(), emptyMap(), false))
    unconnected.hangUpFromSystem("start_failed")
    assertEquals(false, early.events.single { it.first == "ended" }.second["submitted"])
    assertTrue(early.submits.isEmpty())
  }

  @Test
  fun aBillingHaltMutesSuspendsAndRefusesUnmute() {
    val fx = Effects()
    val runtime = connectedCall(fx)
    assertTrue(runtime.command("miniphonewechat.voice_call_listening_suspend", mapOf("voiceCallId" to "call-1")))
    assertTrue(fx.muted)
    assertEquals("asr_suspend", fx.controls.last()["type"])
    assertEquals("minute_battery_insufficient", fx.events.single { it.first == "billing_halt" }.second["reason"])
    runtime.setMuted(false)
    assertTrue(fx.muted)
    // Transcripts no longer count while halted, and the reassert repeats the suspend.
    runtime.rvControl(mapOf("type" to "partial_transcript", "text" to "x"))
    assertFalse(fx.names().contains("partial"))
    fx.clock += VoiceCallRuntime.HALT_REASSERT_MS
    runtime.tick()
    assertEquals(2, fx.controls.count { it["type"] == "asr_suspend" })
  }

  @Test
  fun gatewayStreamFramesPackUnpackAndRejectOtherStreams() {
    val frame = RealtimeVoiceWsProtocol.packGatewayStream(7L, 1L, 0.toByte(), byteArrayOf(1, 2, 3))!!
    assertEquals(RealtimeVoiceWsProtocol.GATEWAY_CLIENT_HEADER_BYTES + 3, frame.size)
    assertArrayEquals(byteArrayOf(1, 2, 3), RealtimeVoiceWsProtocol.unpackGatewayStream(frame, 7L))
    assertNull(RealtimeVoiceWsProtocol.unpackGatewayStream(frame, 8L))
    assertNull(RealtimeVoiceWsProtocol.unpackGatewayStream(frame.copyOf(10), 7L))
    val badMagic = frame.copyOf().also { it[0] = 'X'.code.toByte() }
    assertNull(RealtimeVoiceWsProtocol.unpackGatewayStream(badMagic, 7L))
    assertNull(RealtimeVoiceWsProtocol.buildPcmFrame(ByteArray(RealtimeVoiceWsProtocol.MAX_PCM_PAYLOAD_BYTES + 1)))
  }

  @Test
  fun ttsFramesParseExactlyAndBadOnesAreRejected() {
    val clip = byteArrayOf(9, 8, 7)
    val packed = RealtimeVoiceWsProtocol.packRvV2Tts("reactive:t1", "t1", "audio/wav", clip)!!
    val tts = RealtimeVoiceWsProtocol.parseRvV2Tts(packed)
    assertNotNull(tts)
    assertEquals("reactive:t1", tts!!.generationId)
    assertArrayEquals(clip, tts.audio)
    assertNull(RealtimeVoiceWsProtocol.parseRvV2Tts(packed + byteArrayOf(0)))
    assertNull(RealtimeVoiceWsProtocol.parseRvV2Tts(packed.copyOf(packed.size - 1)))
    assertNull(RealtimeVoiceWsProtocol.parseRvV2Tts(RealtimeVoiceWsProtocol.packRvV2Tts("t1", "t1", "", clip) ?: ByteArray(0)))
    assertTrue(RealtimeVoiceWsProtocol.shouldDeliverTtsDownlink("reactive:t1", "reactive:t1"))
    assertFalse(RealtimeVoiceWsProtocol.shouldDeliverTtsDownlink("reactive:t2", "reactive:t1"))
  }

  @Test
  fun controlJsonAndTokensAreChecked() {
    assertNull(RealtimeVoiceWsProtocol.validateControlJson(JSONObject("""{"type":"state","protocolVersion":1}""")))
    assertEquals(RealtimeVoiceWsProtocol.ControlRejectReason.TYPE_REQUIRED,
      RealtimeVoiceWsProtocol.validateControlJson(JSONObject("""{"protocolVersion":1}""")))
    assertEquals(RealtimeVoiceWsProtocol.ControlRejectReason.VERSION_MISMATCH,
      RealtimeVoiceWsProtocol.validateControlJson(JSONObject("""{"type":"state","protocolVersion":2}""")))
    assertEquals("tok" to null, RealtimeVoiceWsProtocol.parseAuthorizationToken(" tok "))
    assertEquals(RealtimeVoiceWsProtocol.AuthorizationTokenRejectReason.INVALID_CHARACTERS,
      RealtimeVoiceWsProtocol.parseAuthorizationToken("a\nb").second)
    assertEquals(1000L, RealtimeVoiceWsProtocol.nextReconnectDelayMs(4, 0L, 15_000L, 14_000L))
    assertNull(RealtimeVoiceWsProtocol.nextReconnectDelayMs(1, 0L, 15_000L, 15_000L))
    assertTrue(RealtimeVoiceWsProtocol.isTerminalWsClose(1000, "Session_End"))
    assertFalse(RealtimeVoiceWsProtocol.isTerminalWsClose(1001, "session_end"))
  }
}
