/*
 * Holds at most one pending notification id taken from launch intents, in an AtomicReference so
 * that capture, peek and consume can run on different threads. capture tries sources in a fixed
 * order: the direct keys, then JSON text under known keys, then any extra whose text is a JSON
 * object with a notificationId. It stores the first non-blank value it finds. consume returns the
 * id and clears it in one atomic step.
 */
package com.briridor.miniphone

import android.content.Intent
import android.os.Bundle
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicReference

object NativePushLaunchStore {
  private val pendingNotificationId = AtomicReference<String?>(null)

  @JvmStatic
  fun capture(intent: Intent?) {
    val extras = intent?.extras ?: return
    val notificationId =
      firstNonBlank(
        extraAsString(extras, "notificationId"),
        extraAsString(extras, "notification_id"),
        nestedNotificationId(extras, "data"),
        nestedNotificationId(extras, "action_parameters"),
        nestedNotificationId(extras, "actionParameters"),
        scanJsonExtrasForNotificationId(extras),
      )
    // An intent without an id leaves any earlier pending id in place.
    if (notificationId != null) {
      pendingNotificationId.set(notificationId)
    }
  }

  fun peek(): String = pendingNotificationId.get().orEmpty()

  fun consume(): String = pendingNotificationId.getAndSet(null).orEmpty()

  private fun extraAsString(
    extras: Bundle,
    key: String,
  ): String? {
    // String extras are read directly, and other types fall back to toString(). The literal text
    // "null" counts as absent.
    extras.getString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val raw = extras.get(key) ?: return null
    return raw.toString().trim().takeIf { it.isNotEmpty() && it != "null" }
  }

  private fun firstNonBlank(vararg candidates: String?): String? {
    for (candidate in candidates) {
      if (!candidate.isNullOrBlank()) return candidate.trim()
    }
    return null
  }

  private fun nestedNotificationId(
    extras: Bundle,
    extraKey: String,
  ): String? {
    val raw = extraAsString(extras, extraKey) ?: return null
    return nestedIdFromJson(raw)
  }

  private fun nestedIdFromJson(raw: String): String? {
    val text = raw.trim()
    // Only JSON object text is parsed. Other text returns null without raising, and parse errors
    // also give null.
    if (!text.startsWith("{")) return null
    return try {
      val object_ = JSONObject(text)
      // optString returns "" for a missing key, which becomes null here.
      object_.optString("notificationId").trim().takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
      null
    }
  }

  private fun scanJsonExtrasForNotificationId(extras: Bundle): String? {
    // Which extra wins when several carry an id follows the Bundle's key set order.
    for (key in extras.keySet()) {
      val raw = extraAsString(extras, key) ?: continue
      nestedIdFromJson(raw)?.let { return it }
    }
    return null
  }
}
