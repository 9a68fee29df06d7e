/*
 * Callback contract through which a RealtimeVoiceSessionWs reports that it opened, incoming JSON
 * and TTS downlink messages, diagnostics, rebuild requests, termination and permanent failure.
 * Each call passes the source socket, so one delegate can serve more than one socket.
 */
package com.briridor.miniphone.realtimevoice

import org.json.JSONObject

/**
 * [RealtimeVoiceSessionWs] 的回调接口。
 */
interface RealtimeVoiceSessionWsDelegate {
    fun onVoiceWsOpen(source: RealtimeVoiceSessionWs, reconnected: Boolean)
    fun onVoiceJson(source: RealtimeVoiceSessionWs, json: JSONObject)
    fun onVoiceTts(source: RealtimeVoiceSessionWs, tts: RealtimeVoiceWsProtocol.TtsDownlink)
    fun onVoiceWsDiag(source: RealtimeVoiceSessionWs, step: String, fields: Map<String, Any?>)
    fun onVoiceWsRequireRebuild(source: RealtimeVoiceSessionWs, reason: String)
    fun onVoiceWsTerminate(source: RealtimeVoiceSessionWs, reason: String)
    fun onVoiceWsFailPermanent(source: RealtimeVoiceSessionWs, reason: String)
}
