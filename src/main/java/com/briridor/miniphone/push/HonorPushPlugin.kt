/*
 * Exposes Honor push registration to the web layer as a Capacitor plugin. register checks the
 * device brand, the configured app id and SDK support. It then parks the call in a shared pending
 * list and asks the SDK for a token. Tokens from that request or from HonorPushMessageService go
 * through onRegId, which caches the latest one and resolves every parked call, while failures
 * reject them all. The pending list and cached token live in the companion object, so plugin
 * instances and the message service share them.
 */
package com.briridor.miniphone.push

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * 荣耀推送 Capacitor 插件，对 web 提供：
 *  - register / unregister / isAvailable / cancelPendingRegister
 * AppId 来自 AndroidManifest meta-data `com.hihonor.push.app_id`（缺失时取 string 资源），
 * 读不到即判定为"凭证未配"。
 */
@CapacitorPlugin(name = "HonorPush")
class HonorPushPlugin : Plugin() {

  companion object {
    private const val TAG = "HonorPush"

    /**
     * Holds the last token seen. register answers from it immediately when it is set, and
     * unregister clears it.
     */
    private val latestRegId = AtomicReference<String?>(null)
    /**
     * Holds register calls awaiting a token. Each call is settled once, after drainPending has
     * removed it.
     */
    private val pendingRegisterCalls = CopyOnWriteArrayList<PluginCall>()

    /** 品牌或厂商名包含 honor 时视为荣耀系设备。 */
    fun isHonorFamily(): Boolean =
      listOf(Build.BRAND, Build.MANUFACTURER)
        .map { it?.lowercase(Locale.ROOT) ?: "" }
        .any { it.contains("honor") }

    /** 荣耀系设备、已配置 AppId 且 SDK 支持荣耀推送时可用。 */
    fun isHonorPushAvailable(context: Context): Boolean {
      // The cheap checks run first, brand and then app id, before the SDK is touched. Any SDK
      // exception counts as unavailable.
      if (!isHonorFamily()) return false
      if (readAppId(context).isBlank()) return false
      return runCatching {
        HonorPushClient.getInstance().init(context, false)
        HonorPushClient.getInstance().checkSupportHonorPush(context)
      }.getOrDefault(false)
    }

    private fun drainPending(): List<PluginCall> {
      if (pendingRegisterCalls.isEmpty()) return emptyList()
      // The list is copied before removal, so calls added after the copy stay pending for the next
      // token.
      val out = ArrayList(pendingRegisterCalls)
      pendingRegisterCalls.removeAll(out.toSet())
      return out
    }

    /** App ID 优先取 AndroidManifest 声明的 `com.hihonor.push.app_id`，
     *  缺失时取 string 资源 `honor_push_app_id`。 */
    private fun readAppId(context: Context): String {
      // A blank meta-data value falls through to the string resource. A missing resource (id 0) or
      // a lookup exception gives an empty string, which callers treat as missing credentials.
      readMeta(context, "com.hihonor.push.app_id").takeIf { it.isNotBlank() }?.let { return it }
      try {
        val resId = context.resources.getIdentifier("honor_push_app_id", "string", context.packageName)
        if (resId != 0) return context.getString(resId).trim()
      } catch (e: Exception) {
      }
      return ""
    }

    private fun readMeta(context: Context, name: String): String =
      try {
        @Suppress("DEPRECATION")
        val info: ApplicationInfo = context.packageManager.getApplicationInfo(
          context.packageName,
          PackageManager.GET_META_DATA,
        )
        // Meta-data values may be non-strings, such as a number, so toString is used rather than a
        // string getter.
        info.metaData?.get(name)?.toString()?.trim().orEmpty()
      } catch (e: Exception) {
        Log.w(TAG, "readMeta $name failed", e)
        ""
      }

    /** token 回调的统一入口：记下最新的 regId 并返回给等待中的调用。 */
    fun onRegId(regId: String) {
      val normalized = regId.trim()
      // Blank tokens are ignored, so they neither replace the cache nor resolve waiting calls.
      if (normalized.isEmpty()) return
      latestRegId.set(normalized)
      resolveRegister(normalized)
    }

    fun onRegisterFailed(reason: String) {
      // Every waiting call is rejected with the same reason, for example token_empty.
      drainPending().forEach { it.reject("honor_register_failed", reason) }
    }

    private fun resolveRegister(regId: String) {
      val calls = drainPending()
      // All waiting calls receive the same object, of the form {regId}.
      val ret = JSObject().apply { put("regId", regId) }
      calls.forEach { it.resolve(ret) }
    }
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val ctx = context.applicationContext
    // Brand and manufacturer are reported even when push is unavailable; each is empty if unset.
    val ok = isHonorPushAvailable(ctx)
    val ret = JSObject().apply {
      put("available", ok)
      put("brand", Build.BRAND ?: "")
      put("manufacturer", Build.MANUFACTURER ?: "")
    }
    call.resolve(ret)
  }

  @PluginMethod
  fun register(call: PluginCall) {
    val ctx = context.applicationContext
    if (!isHonorFamily()) {
      call.reject("honor_unsupported")
      return
    }
    // 读不到 AppId 即视为凭证未配置。
    val appIdResolved = readAppId(ctx)
    if (appIdResolved.isBlank()) {
      call.reject("honor_credentials_missing")
      return
    }

    try {
      // init runs again on every register. A failure here rejects only this call, before it joins
      // the pending list.
      HonorPushClient.getInstance().init(ctx, false)
    } catch (e: Exception) {
      call.reject("honor_register_failed", e)
      return
    }

    // An exception from the support check counts as unsupported.
    val supported = runCatching {
      HonorPushClient.getInstance().checkSupportHonorPush(ctx)
    }.getOrDefault(false)
    if (!supported) {
      call.reject("honor_unsupported")
      return
    }

    // SDK 走异步回调；先登记 call，再取 token。
    pendingRegisterCalls.add(call)
    try {
      HonorPushClient.getInstance().getPushToken(object : HonorPushCallback<String> {
        override fun onSuccess(result: String?) {
          val token = result?.trim().orEmpty()
          if (token.isEmpty()) {
            onRegisterFailed("token_empty")
            return
          }
          onRegId(token)
        }

        override fun onFailure(errCode: Int, errString: String?) {
          onRegisterFailed("code=$errCode msg=${errString ?: ""}")
        }
      })
      // 已有缓存的 regId 时直接返回。
      val cached = latestRegId.get()?.trim().orEmpty()
      // This resolves every pending call, not just this one. The SDK token that arrives later then
      // finds only calls added since.
      if (cached.isNotEmpty()) resolveRegister(cached)
    } catch (e: Exception) {
      // A synchronous failure removes this call again, so a later token cannot resolve a call that
      // was already rejected.
      pendingRegisterCalls.remove(call)
      call.reject("honor_register_failed", e)
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    try {
      // Both deletion outcomes are ignored, because the callbacks do nothing.
      HonorPushClient.getInstance().deletePushToken(object : HonorPushCallback<Void> {
        override fun onSuccess(result: Void?) {}

        override fun onFailure(errCode: Int, errString: String?) {}
      })
    } catch (e: Exception) {
    }
    // Resolves whatever the deletion outcome, and clears latestRegId.
    latestRegId.set(null)
    call.resolve()
  }

  @PluginMethod
  fun cancelPendingRegister(call: PluginCall) {
    // Every parked call is dropped without being resolved or rejected.
    pendingRegisterCalls.clear()
    call.resolve()
  }
}
