/*
 * Shows a 24-hour TimePickerDialog seeded from an HH:mm string and resolves the picked time as
 * zero-padded HH:mm, or rejects on cancel. pendingCall allows one dialog at a time and ensures
 * each call is settled once.
 */
package com.briridor.miniphone

import android.app.TimePickerDialog
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.Locale

@CapacitorPlugin(name = "NativeTimePicker")
class NativeTimePickerPlugin : Plugin() {
  private var pendingCall: PluginCall? = null

  @PluginMethod
  fun pickTime(call: PluginCall) {
    if (pendingCall != null) {
      call.reject("time_picker_busy")
      return
    }
    // A missing value seeds the dialog with 23:00.
    val seed = parseTime(call.getString("value") ?: "23:00")
    val hour = seed.first
    val minute = seed.second
    pendingCall = call

    // The dialog is built on the UI thread; pendingCall is set beforehand so a second pickTime is
    // refused even before the dialog shows.
    activity.runOnUiThread {
      val dialog = TimePickerDialog(
        activity,
        { _, selectedHour, selectedMinute ->
          val pending = pendingCall ?: return@TimePickerDialog
          pendingCall = null
          // Locale.US keeps ASCII digits, so 9 and 5 always give "09:05".
          val value = String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute)
          pending.resolve(JSObject().also { it.put("value", value) })
        },
        hour,
        minute,
        true
      )
      dialog.setOnCancelListener {
        val pending = pendingCall ?: return@setOnCancelListener
        pendingCall = null
        pending.reject("cancelled")
      }
      dialog.show()
    }
  }

  private fun parseTime(value: String): Pair<Int, Int> {
    // Only strict two-digit values from 00:00 to 23:59 parse. "09:30" gives (9, 30); "9:30" or
    // "24:00" fall back to 23:00.
    val match = Regex("^([01]\\d|2[0-3]):([0-5]\\d)$").matchEntire(value.trim())
      ?: return 23 to 0
    return match.groupValues[1].toInt() to match.groupValues[2].toInt()
  }
}
