/*
 * Exposes a JavaScript-callable method that sets the launcher badge count through AndroidAppBadge
 * and reports whether it was supported.
 */
package com.briridor.miniphone

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.math.max
import kotlin.math.min

@CapacitorPlugin(name = "NativeAppBadge")
class NativeAppBadgePlugin : Plugin() {
    @PluginMethod
    fun setBadgeCount(call: PluginCall) {
        // A missing or null count becomes 0, and values are clamped to 0..99999, so -3 gives 0 and
        // 150000 gives 99999.
        val count = min(99999, max(0, call.getInt("count", 0) ?: 0))
        val result = AndroidAppBadge.setBadgeCount(context, count)
        val payload = JSObject()
        payload.put("count", count)
        payload.put("supported", result.supported)
        payload.put("configurationStatus", result.configurationStatus)
        call.resolve(payload)
    }
}
