package com.briridor.miniphone

import android.content.Intent
import android.net.Uri
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** 用系统浏览器打开 HTTPS，拒绝其它 URI scheme。 */
@CapacitorPlugin(name = "OpenExternalUrl")
class OpenExternalUrlPlugin : Plugin() {
  @PluginMethod
  fun open(call: PluginCall) {
    val raw = call.getString("url")?.trim().orEmpty()
    val uri = try {
      Uri.parse(raw)
    } catch (_: Throwable) {
      null
    }
    // Both checks must pass: the prefix test on the raw text and the scheme of the parsed Uri.
    if (uri == null || !raw.startsWith("https://", ignoreCase = true) ||
      !"https".equals(uri.scheme, ignoreCase = true)
    ) {
      call.reject("https url required")
      return
    }
    val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      (activity ?: context).startActivity(intent)
      call.resolve()
    } catch (error: Exception) {
      call.reject("open_failed", error)
    }
  }
}
