/*
 * Bridges the web layer to MengtaoDeliveryProgress through Capacitor. start() checks the order id
 * and payment time from the call, fills missing card fields with defaults, and lets the shared
 * object show the notification and arm its alarms; end() tears it down. A tapped notification's
 * order id reaches the web side either as an "openOrder" event, when a listener is registered, or
 * later through consumeOpen(). Both paths drain the same pending slot.
 */
package com.briridor.miniphone

import android.content.Intent

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@CapacitorPlugin(name = "MengtaoDeliveryProgress")
class MengtaoDeliveryProgressPlugin : Plugin() {
  public override fun handleOnNewIntent(intent: Intent) {
    MengtaoDeliveryProgress.capture(intent)
    val orderId = intent.getStringExtra(MengtaoDeliveryProgress.EXTRA_ORDER_ID)?.trim().orEmpty()
    if (orderId.isEmpty()) return
    // Without a listener the id stays pending so consumeOpen() can still hand it over.
    if (!hasListeners("openOrder")) return
    // Clears the stashed id so a later consumeOpen() does not hand over the same order a second
    // time.
    MengtaoDeliveryProgress.consume()
    notifyListeners("openOrder", JSObject().apply { put("orderId", orderId) })
  }

  @PluginMethod
  fun consumeOpen(call: PluginCall) {
    // Resolves with an empty orderId when nothing is pending.
    call.resolve(JSObject().apply { put("orderId", MengtaoDeliveryProgress.consume()) })
  }

  /** Parses a UTC timestamp with or without milliseconds; 0 when it can't be parsed. */
  private fun parsePaidAt(value: String): Long {
    // Neither pattern accepts a trailing "Z", so it is stripped and the time is read as UTC
    // instead. The millisecond pattern goes first so the fraction is kept.
    val cleaned = value.trim().removeSuffix("Z")
    for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss")) {
      val fmt = SimpleDateFormat(pattern, Locale.US)
      fmt.timeZone = TimeZone.getTimeZone("UTC")
      val parsed = runCatching { fmt.parse(cleaned) }.getOrNull()
      if (parsed != null) return parsed.time
    }
    return 0L
  }

  @PluginMethod
  fun end(call: PluginCall) {
    val orderId = call.getString("orderId")?.trim().orEmpty()
    // A blank id is ignored, and the call still resolves.
    if (orderId.isNotEmpty()) MengtaoDeliveryProgress.end(context, orderId)
    call.resolve()
  }

  @PluginMethod
  fun start(call: PluginCall) {
    val orderId = call.getString("orderId")?.trim().orEmpty()
    val paidAtMs = parsePaidAt(call.getString("paidAt")?.trim().orEmpty())
    // An unparseable paidAt comes back as 0, so it is rejected here just like a blank id.
    if (orderId.isEmpty() || paidAtMs <= 0L) {
      call.reject("bad_progress")
      return
    }

    val card = MengtaoDeliveryCard(
      orderId = orderId,
      shopName = call.getString("shopName") ?: "店",
      paidAtMs = paidAtMs,
      acceptSeconds = call.getInt("acceptSeconds") ?: 0,
      prepSeconds = call.getInt("prepSeconds") ?: 0,
      rideSeconds = call.getInt("rideSeconds") ?: 0,
      preparingTitle = call.getString("preparingTitle") ?: "",
      paidSubtitle = call.getString("paidSubtitle") ?: "",
      acceptedSubtitle = call.getString("acceptedSubtitle") ?: "",
      deliveringSubtitle = call.getString("deliveringSubtitle") ?: "",
      deliveredTitle = call.getString("deliveredTitle") ?: "已送达",
      deliveredSubtitle = call.getString("deliveredSubtitle") ?: "",
    )

    // When notifications are off, render() throws SecurityException("notifications_disabled"), and
    // that message becomes the rejection.
    try {
      MengtaoDeliveryProgress.start(context, card)
      call.resolve()
    } catch (error: Exception) {
      call.reject(error.message ?: "notify_failed")
    }
  }
}
