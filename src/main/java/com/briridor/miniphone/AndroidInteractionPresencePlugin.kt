/*
 * Publishes to the web layer whether the host is interactive, meaning the activity is resumed and
 * its window has focus. Lifecycle callbacks update the resumed state, while focus arrives through
 * the static updateWindowFocus, which reaches the live instance via a weak reference set in load.
 * publishIfChanged emits interactionStateChange only when the combined value differs from the last
 * one sent, and getState returns the same value on request.
 */
package com.briridor.miniphone

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.ref.WeakReference

@CapacitorPlugin(name = "AndroidInteractionPresence")
class AndroidInteractionPresencePlugin : Plugin() {
    @Volatile
    private var hostResumed = false

    @Volatile
    private var lastPublished: Boolean? = null

    @PluginMethod
    fun getState(call: PluginCall) {
        call.resolve(statePayload())
    }

    override fun load() {
        current = WeakReference(this)
        // Focus is read straight from the activity so the first published value matches the window
        // as it is now.
        windowFocused = activity?.hasWindowFocus() == true
        publishIfChanged()
    }

    override fun handleOnResume() {
        hostResumed = true
        super.handleOnResume()
        publishIfChanged()
    }

    override fun handleOnPause() {
        hostResumed = false
        publishIfChanged()
        super.handleOnPause()
    }

    override fun handleOnDestroy() {
        hostResumed = false
        publishIfChanged()
        // Clears the static reference only if it still points here, so a newer instance loaded
        // meanwhile stays reachable.
        if (current?.get() === this) current = null
        super.handleOnDestroy()
    }

    private fun statePayload(): JSObject {
        return JSObject().put("interactive", hostResumed && windowFocused)
    }

    private fun publishIfChanged() {
        val next = hostResumed && windowFocused
        // lastPublished starts null, so the first call always emits; after that, repeated equal
        // states are dropped.
        if (lastPublished == next) return
        lastPublished = next
        // The true argument keeps the event for listeners that register after it fires.
        notifyListeners("interactionStateChange", JSObject().put("interactive", next), true)
    }

    companion object {
        @field:Volatile
        private var windowFocused = false

        @field:Volatile
        private var current: WeakReference<AndroidInteractionPresencePlugin>? = null

        @JvmStatic
        fun updateWindowFocus(hasFocus: Boolean) {
            windowFocused = hasFocus
            current?.get()?.publishIfChanged()
        }
    }
}
