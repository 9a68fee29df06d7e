/*
 * A Capacitor plugin that reports whether any push provider is configured and returns the
 * notification id the app was opened from, which is held in NativePushLaunchStore. Configuration
 * is read from string resources and application meta-data, and every lookup failure is caught and
 * treated as missing. When a new intent arrives, the plugin captures its id, emits a
 * launchNotification event and then consumes the id. A later consumeLaunchNotification call
 * therefore does not return the same id again.
 */
package com.briridor.miniphone

import android.content.Intent
import android.content.pm.PackageManager
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativePushLaunch")
class NativePushLaunchPlugin : Plugin() {
  @PluginMethod
  fun consumeLaunchNotification(call: PluginCall) {
    // getIdentifier returns 0 when no such resource exists, which counts as not configured.
    val googleJsonResId =
      context.resources.getIdentifier("google_app_id", "string", context.packageName)
    val googleConfigured =
      googleJsonResId != 0 && try {
        context.getString(googleJsonResId).isNotBlank()
      } catch (_: Throwable) {
        false
      }

    val vivoAppId =
      try {
        val resId = context.resources.getIdentifier("vivoPushAppId", "string", context.packageName)
        if (resId != 0) {
          context.getString(resId)
        } else {
          val ai =
            context.packageManager.getApplicationInfo(
              context.packageName,
              PackageManager.GET_META_DATA,
            )
          ai.metaData?.get("com.vivo.push.app_id")?.toString().orEmpty()
        }
      } catch (_: Throwable) {
        ""
      }.trim().let { appId -> appId.isNotBlank() && appId != "0" }

    val xiaomiAppId =
      try {
        val ai =
          context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
          )
        // Unlike googleConfigured and vivoAppId, this flag and oppoAppKey, honorAppId and
        // huaweiAppId are true when the value is missing, which is why they are negated below.
        ai.metaData?.get("MIPUSH_APPID")?.toString().orEmpty().trim().isBlank()
      } catch (_: Throwable) {
        true
      }

    val oppoAppKey =
      try {
        val ai =
          context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
          )
        ai.metaData?.get("com.oppo.push.app_key")?.toString().orEmpty().trim().isBlank()
      } catch (_: Throwable) {
        true
      }

    val honorAppId =
      try {
        val resId = context.resources.getIdentifier("honor_push_app_id", "string", context.packageName)
        if (resId != 0) {
          context.getString(resId)
        } else {
          val ai =
            context.packageManager.getApplicationInfo(
              context.packageName,
              PackageManager.GET_META_DATA,
            )
          ai.metaData?.get("com.hihonor.push.app_id")?.toString().orEmpty()
        }
      } catch (_: Throwable) {
        ""
      }.trim().isBlank()

    val huaweiAppId =
      try {
        val resId = context.resources.getIdentifier("huawei_push_app_id", "string", context.packageName)
        if (resId != 0) {
          context.getString(resId)
        } else {
          val ai =
            context.packageManager.getApplicationInfo(
              context.packageName,
              PackageManager.GET_META_DATA,
            )
          ai.metaData?.get("com.huawei.hms.client.appid")?.toString().orEmpty()
        }
      } catch (_: Throwable) {
        ""
      }.trim().isBlank()

    val configured =
      googleConfigured ||
        vivoAppId ||
        !xiaomiAppId ||
        !oppoAppKey ||
        !honorAppId ||
        !huaweiAppId
    // The first matching branch wins. For example, xiaomi plus vivo plus google gives
    // "configured", xiaomi alone gives "xiaomi_configured", and only honor gives
    // "honor_configured".
    val configurationStatus =
      when {
        !configured -> "android_push_unconfigured"
        !xiaomiAppId && vivoAppId && googleConfigured -> "configured"
        !xiaomiAppId -> "xiaomi_configured"
        vivoAppId && googleConfigured -> "configured"
        vivoAppId -> "vivo_configured"
        !oppoAppKey -> "oppo_configured"
        !honorAppId -> "honor_configured"
        !huaweiAppId -> "huawei_configured"
        googleConfigured -> "configured"
        else -> "configured"
      }
    val result = JSObject()
    // consume() clears the stored id, so a second call returns an empty string.
    result.put("notificationId", NativePushLaunchStore.consume())
    result.put("configured", configured)
    result.put("configurationStatus", configurationStatus)
    call.resolve(result)
  }

  override fun handleOnNewIntent(intent: Intent) {
    NativePushLaunchStore.capture(intent)
    // Uses peek so the id stays stored until the event has been sent. capture keeps an earlier
    // pending id when the new intent carries none, so that older id is sent in that case.
    val notificationId = NativePushLaunchStore.peek()
    if (notificationId.isBlank()) return
    val payload = JSObject()
    payload.put("notificationId", notificationId)
    // The true argument asks Capacitor to retain the event until a listener is registered.
    notifyListeners("launchNotification", payload, true)
    NativePushLaunchStore.consume()
  }
}
