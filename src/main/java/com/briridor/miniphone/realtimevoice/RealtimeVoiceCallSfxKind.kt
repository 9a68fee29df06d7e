/*
 * Pairs each call sound kind with its protocol name and raw audio resource, and fromWire resolves
 * a trimmed name to a kind or returns null.
 */
package com.briridor.miniphone.realtimevoice

import com.briridor.miniphone.R

/**
 * 通话提示音种类：[wire] 为协议中的名称，[rawRes] 为对应的 res/raw 资源。
 */
enum class RealtimeVoiceCallSfxKind(val wire: String, val rawRes: Int) {
    Hangup("hangup", R.raw.voice_call_hangup),
    Connected("connected", R.raw.voice_call_connected),
    TogetherEnter("together_enter", R.raw.voice_call_together_enter),
    ;

    companion object {
        /**
         * Matching is exact after trimming, so " hangup " gives Hangup while "HANGUP" gives null.
         */
        fun fromWire(raw: String): RealtimeVoiceCallSfxKind? {
            val v = raw.trim()
            return entries.firstOrNull { it.wire == v }
        }
    }
}
