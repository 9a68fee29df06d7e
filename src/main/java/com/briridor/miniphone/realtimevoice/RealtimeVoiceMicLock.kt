/*
 * Wraps the shared microphone coordinator for the realtimeVoice owner, so callers can acquire,
 * release and check the microphone without naming the owner themselves.
 */
package com.briridor.miniphone.realtimevoice

import com.briridor.miniphone.MicrophoneOwnershipCoordinator

/**
 * 实时语音的麦克风占用：委托 [MicrophoneOwnershipCoordinator] 的 realtimeVoice owner。
 */
object RealtimeVoiceMicLock {
    fun tryAcquire(): Boolean =
        MicrophoneOwnershipCoordinator.tryAcquire(MicrophoneOwnershipCoordinator.Owner.realtimeVoice)

    fun release() {
        MicrophoneOwnershipCoordinator.release(MicrophoneOwnershipCoordinator.Owner.realtimeVoice)
    }

    /**
     * True only while the coordinator reports realtimeVoice as its current owner, not when any
     * other owner holds the microphone.
     */
    val isHeld: Boolean
        get() =
            MicrophoneOwnershipCoordinator.currentOwner() ==
                MicrophoneOwnershipCoordinator.Owner.realtimeVoice
}
