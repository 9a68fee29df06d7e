/*
 * PCM goes up only when uplink is on, the mic is unmuted and transport is ready.
 */
package com.briridor.miniphone.realtimevoice

object RealtimeVoiceUplink {
    @JvmStatic
    fun shouldSendPcm(uplinkEnabled: Boolean, micMuted: Boolean, transportReady: Boolean): Boolean =
        uplinkEnabled && !micMuted && transportReady
}
