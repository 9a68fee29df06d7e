/*
 * Writes one info log line made of the event name and then a space-separated key=value pair for
 * each field, in the map's iteration order, with null values printed as "null".
 */
package com.briridor.miniphone.realtimevoice

import android.util.Log

class RealtimeVoiceClientLog {
    fun event(name: String, fields: Map<String, Any?> = emptyMap()) {
        val suffix = buildString {
            append(name)
            fields.forEach { (key, value) -> append(' ').append(key).append('=').append(value) }
        }
        Log.i(TAG, suffix)
    }

    companion object {
        const val TAG = "RealtimeVoice"
    }
}
