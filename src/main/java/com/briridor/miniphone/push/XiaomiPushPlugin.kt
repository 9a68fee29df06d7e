/*
 * Exposes Xiaomi push to JavaScript, but registration completes asynchronously. register stores
 * its call in pendingRegisterCalls, and the receiver later calls onRegId or onRegisterFailed,
 * which drain that list and settle every waiting call at once. latestRegId keeps the last regId,
 * so a register made after one has arrived resolves right after registerPush. Credentials come
 * from manifest meta-data MIPUSH_APPID and MIPUSH_APPKEY, with an "XM_" prefix stripped.
 */
package com.briridor.miniphone.push

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.xiaomi.mipush.sdk.MiPushClient
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * 小米推送插件。
 */
@CapacitorPlugin(name = "XiaomiPush")
class XiaomiPushPlugin : Plugin() {
  companion object {
    private const val TAG = "XiaomiPush"
    private val latestRegId = AtomicReference<String?>(null)
    /**
     * A thread-safe list, so register can add while receiver callbacks drain without extra
     * locking.
     */
    private val pendingRegisterCalls = CopyOnWriteArrayList<PluginCall>()

    private fun readMeta(context: Context, key: String): String {
      return try {
        val ai = context.packageManager.getApplicationInfo(
          context.packageName,
          PackageManager.GET_META_DATA,
        )
        // A missing metaData bundle or key gives "", as does any exception, which is logged.
        ai.metaData?.get(key)?.toString()?.trim().orEmpty()
      } catch (e: Exception) {
        Log.w(TAG, "readMeta $key failed", e)
        ""
      }
    }

    fun isXiaomiFamily(): Boolean {
      val b = "${Build.BRAND ?: ""}".lowercase()
      val m = "${Build.MANUFACTURER ?: ""}".lowercase()
      return listOf(b, m).any {
        it.contains("xiaomi") ||
          it.contains("redmi") ||
          it.contains("poco") ||
          it.contains("blackshark")
      }
    }

    fun isXiaomiPushAvailable(context: Context): Boolean {
      if (!isXiaomiFamily()) return false
      // "XM_abc" becomes "abc". A value that is blank after stripping makes push unavailable.
      val appId = readMeta(context, "MIPUSH_APPID").removePrefix("XM_")
      val appKey = readMeta(context, "MIPUSH_APPKEY").removePrefix("XM_")
      return appId.isNotBlank() && appKey.isNotBlank()
    }

    /** 供 [XiaomiPushMessageReceiver] 调用；会 resolve 全部等待中的 register。 */
    @JvmStatic
    fun onRegId(regId: String?) {
      val clean = regId?.trim().orEmpty()
      // An empty regId changes nothing, and pending calls keep waiting.
      if (clean.isEmpty()) return
      latestRegId.set(clean)
      resolveRegister(clean)
    }

    /** 注册失败时 reject 全部等待中的 register。 */
    @JvmStatic
    fun onRegisterFailed(reason: String) {
      for (call in drainPending()) {
        call.reject("xiaomi_register_failed", reason)
      }
    }

    private fun drainPending(): List<PluginCall> {
      if (pendingRegisterCalls.isEmpty()) return emptyList()
      // Snapshot first, then remove exactly those calls, so a call added after the snapshot stays
      // pending for the next outcome.
      val drained = ArrayList(pendingRegisterCalls)
      pendingRegisterCalls.removeAll(drained)
      return drained
    }

    private fun resolveRegister(regId: String) {
      val waiting = drainPending()
      // One result object is shared by every resolved call.
      val out = JSObject()
      out.put("regId", regId)
      for (call in waiting) {
        call.resolve(out)
      }
    }
  }

  @PluginMethod
  fun cancelPendingRegister(call: PluginCall) {
    // Drops every waiting call without settling any of them; only this call resolves.
    pendingRegisterCalls.clear()
    call.resolve()
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val out = JSObject()
    out.put("available", isXiaomiPushAvailable(context.applicationContext))
    out.put("brand", Build.BRAND ?: "")
    out.put("manufacturer", Build.MANUFACTURER ?: "")
    call.resolve(out)
  }

  @PluginMethod
  fun register(call: PluginCall) {
    val app = context.applicationContext
    if (!isXiaomiFamily()) {
      call.reject("xiaomi_unsupported")
      return
    }
    val appId = readMeta(app, "MIPUSH_APPID").removePrefix("XM_")
    val appKey = readMeta(app, "MIPUSH_APPKEY").removePrefix("XM_")
    if (appId.isBlank() || appKey.isBlank()) {
      call.reject("xiaomi_credentials_missing")
      return
    }
    // Added before registerPush so that a callback fired during that call already finds it
    // waiting.
    pendingRegisterCalls.add(call)
    try {
      // With a cached regId, resolveRegister drains every pending call including this one, and a
      // later receiver callback then finds none.
      MiPushClient.registerPush(app, appId, appKey)
      // 若已有缓存的 regId，立即 resolve。
      latestRegId.get()?.trim()?.takeIf { it.isNotEmpty() }?.let { resolveRegister(it) }
    } catch (e: Exception) {
      // Removed before rejecting so that a later onRegId or onRegisterFailed cannot settle it a
      // second time.
      pendingRegisterCalls.remove(call)
      call.reject("xiaomi_register_failed", e)
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    try {
      // Any exception is swallowed.
      MiPushClient.unregisterPush(context.applicationContext)
    } catch (_: Exception) {
      // ignore
    }
    // Resolves even when unregisterPush throws, and clears latestRegId.
    latestRegId.set(null)
    call.resolve()
  }
}
