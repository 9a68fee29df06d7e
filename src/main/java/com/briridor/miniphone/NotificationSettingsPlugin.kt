/*
 * Opens the system notification settings screen for this app and resolves once the Activity has
 * been started. A start failure rejects with settings_open_failed.
 */
package com.briridor.miniphone

import android.content.Intent
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NotificationSettings")
class NotificationSettingsPlugin : Plugin() {
  @PluginMethod
  fun open(call: PluginCall) {
    val intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS").apply {
      putExtra("android.provider.extra.APP_PACKAGE", context.packageName)
      // NEW_TASK is needed because the plugin Context may not be an Activity.
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
      context.startActivity(intent)
      call.resolve()
    } catch (error: Exception) {
      call.reject("settings_open_failed", error)
    }
  }
}
