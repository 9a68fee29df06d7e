/*
 * Grants the microphone to at most one owner at a time: tryAcquire succeeds only when nobody holds
 * it, and release clears it only for the current holder.
 */
package com.briridor.miniphone

object MicrophoneOwnershipCoordinator {
    enum class Owner {
        realtimeVoice,
        speechInput,
        audioRecorder,
    }

    /**
     * Volatile so the unsynchronized readers see the latest owner.
     */
    @Volatile
    private var owner: Owner? = null

    fun currentOwner(): Owner? = owner

    fun isHeld(): Boolean = owner != null

    fun tryAcquire(requestedOwner: Owner): Boolean {
        synchronized(this) {
            if (owner != null) return false
            owner = requestedOwner
            return true
        }
    }

    fun release(releasingOwner: Owner) {
        synchronized(this) {
            if (owner == releasingOwner) {
                owner = null
            }
        }
    }

    internal fun resetForTests() {
        synchronized(this) {
            owner = null
        }
    }
}
