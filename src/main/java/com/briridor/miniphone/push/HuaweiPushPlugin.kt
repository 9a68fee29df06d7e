/*
 * Checks whether the device is a non-Honor Huawei device with a configured push app id and working
 * HMS Core, then gets or deletes an HMS push token when JavaScript asks. Shared state lives in the
 * companion object: the last token, the register calls still waiting, and the loaded plugin
 * instance, so results produced on the executor thread can reach the live plugin. register queues
 * its call and fetches the token on a background thread. onRegId resolves every queued call with
 * that token, or emits it to `token` listeners when none are waiting, and onRegisterFailed rejects
 * whatever is queued.
 */
package com.briridor.miniphone.push

import android.content.Context
import android.os.Build
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * HMS Core push registration and token plugin for Huawei devices; Honor devices are excluded.
 *
 * This plugin performs explicit [register] / [unregister] operations initiated from JavaScript.
 *
 * The capability query reads only the runtime brand, the configured app id and HMS availability.
 */
@CapacitorPlugin(name = "HuaweiPush")
class HuaweiPushPlugin : Plugin() {
  companion object {
    private const val TAG = "HuaweiPush"

    /**
     * The most recently received token; re-emitted to `token` listeners when the plugin loads.
     * Only updated with a non-empty token.
     */
    private val latestRegId = AtomicReference<String?>(null)
    /**
     * Every call queued here is settled together by the next token or failure, so overlapping
     * register calls share one result.
     */
    private val pendingRegisterCalls = CopyOnWriteArrayList<PluginCall>()

    /**
     * Written by load and handleOnDestroy but read from the token executor thread, so writes must
     * be visible across threads.
     */
    @Volatile
    private var pluginInstance: HuaweiPushPlugin? = null
    /**
     * With a single thread, fetches and deletions run one at a time in submission order, so an
     * unregister queued after a register deletes only after that fetch ends.
     */
    private val tokenExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    fun isHuaweiFamily(): Boolean {
      // Honor is checked first so that a device whose brand contains "honor" is refused even if
      // its other field contains "huawei".
      if (isHonorBrand()) return false
      val ident =
        listOf(
          Build.BRAND?.lowercase(Locale.ROOT).orEmpty(),
          Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty(),
        )
      return ident.any { it.contains("huawei") || it.contains("harmony") }
    }

    fun isHonorBrand(): Boolean {
      val ident =
        listOf(
          Build.BRAND?.lowercase(Locale.ROOT).orEmpty(),
          Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty(),
        )
      return ident.any { it.contains("honor") }
    }

    fun isHuaweiPushAvailable(context: Context): Boolean {
      if (!isHuaweiFamily()) return false
      // With a blank app id, push cannot work, so the HMS query is skipped.
      if (readAppId(context).isBlank()) return false
      return isHmsCoreAvailable(context)
    }

    /**
     * Checks for HMS Core availability; any failure counts as unavailable.
     */
    fun isHmsCoreAvailable(context: Context): Boolean {
      return try {
        val status =
          HuaweiApiAvailability.getInstance()
            .isHuaweiMobileServicesAvailable(context)
        // Any status other than SUCCESS counts as unavailable.
        status == com.huawei.hms.api.ConnectionResult.SUCCESS
      } catch (_: Throwable) {
        false
      }
    }

    private fun readAppId(context: Context): String {
      return try {
        val id =
          context.resources.getIdentifier(
            "huawei_push_app_id",
            "string",
            context.packageName,
          )
        // getIdentifier returns 0 when no such string resource exists, which yields "".
        if (id != 0) context.getString(id).trim() else ""
      } catch (_: Exception) {
        ""
      }
    }

    fun onRegId(regId: String) {
      val trimmed = regId.trim()
      // Blank tokens return before pending calls are drained, so those calls stay queued.
      if (trimmed.isEmpty()) return
      latestRegId.set(trimmed)
      val pendings = drainPending()
      if (pendings.isNotEmpty()) {
        val data = JSObject().put("regId", trimmed)
        for (call in pendings) {
          call.resolve(data)
        }
      } else {
        // If no plugin is loaded, the token is only stored, and load emits it later.
        pluginInstance?.emitToken(trimmed)
      }
    }

    fun onRegisterFailed(reason: String) {
      val pendings = drainPending()
      for (call in pendings) {
        call.reject("huawei_register_failed", reason)
      }
    }

    private fun drainPending(): List<PluginCall> {
      if (pendingRegisterCalls.isEmpty()) return emptyList()
      // Copying and then calling removeAll, rather than clear, keeps any call added after the copy
      // queued for the next result.
      val snapshot = pendingRegisterCalls.toList()
      pendingRegisterCalls.removeAll(snapshot)
      return snapshot
    }
  }

  private fun emitToken(regId: String) {
    notifyListeners("token", JSObject().put("regId", regId))
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val data =
      JSObject()
        .put("available", isHuaweiPushAvailable(context.applicationContext))
        .put("brand", Build.BRAND ?: "")
        .put("manufacturer", Build.MANUFACTURER ?: "")
    call.resolve(data)
  }

  override fun load() {
    pluginInstance = this
    // Replays a token that arrived before this instance loaded.
    val buffered = latestRegId.get()?.trim().orEmpty()
    if (buffered.isNotEmpty()) {
      emitToken(buffered)
    }
  }

  @PluginMethod
  fun register(call: PluginCall) {
    val appContext = context.applicationContext
    if (!isHuaweiFamily()) {
      call.reject("huawei_unsupported")
      return
    }
    val appId = readAppId(appContext)
    if (appId.isBlank()) {
      call.reject("huawei_credentials_missing")
      return
    }
    if (!isHmsCoreAvailable(appContext)) {
      call.reject("huawei_unsupported")
      return
    }

    // The call is queued before the fetch starts, so onRegId finds it even if the token comes back
    // at once.
    pendingRegisterCalls.add(call)

    // Token retrieval may block, so it runs on the token executor rather than the PluginCall
    // calling thread.
    tokenExecutor.execute {
      try {
        val token = HmsInstanceId.getInstance(appContext)
          .getToken(appId, "HCM")
          ?.trim()
          .orEmpty()
        if (token.isNotEmpty()) {
          // Route through onRegId so pending calls, latestRegId and listener emit are handled
          // in one place.
          onRegId(token)
        } else {
          onRegisterFailed("huawei_token_empty")
        }
      } catch (e: Exception) {
        Log.w(TAG, "getToken failed", e)
        // An exception without a message falls back to the generic reason.
        onRegisterFailed(e.message ?: "huawei_register_failed")
      }
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    val appContext = context.applicationContext
    val appId = readAppId(appContext)
    tokenExecutor.execute {
      try {
        if (appId.isNotBlank()) {
          HmsInstanceId.getInstance(appContext).deleteToken(appId, "HCM")
        }
      } catch (e: Exception) {
        Log.w(TAG, "deleteToken failed", e)
      }
      // Cleared even if deleteToken fails or the app id is blank, so a later load does not replay
      // the old token.
      latestRegId.set(null)
    }
    // Resolves at once, before the deletion runs on the executor.
    call.resolve()
  }

  @PluginMethod
  fun cancelPendingRegister(call: PluginCall) {
    // Dropped calls are never settled, and a later token goes to listeners because the queue is
    // empty.
    pendingRegisterCalls.clear()
    call.resolve()
  }

  override fun handleOnDestroy() {
    // The reference is cleared only if a newer instance has not already replaced it.
    if (pluginInstance === this) {
      pluginInstance = null
    }
    super.handleOnDestroy()
  }
}
