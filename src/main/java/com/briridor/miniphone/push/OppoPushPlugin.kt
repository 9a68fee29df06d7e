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
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

/**
 * HeytapPush registration and token plugin for OPPO / realme / OnePlus.
 *
 * Reads `com.oppo.push.app_key` and `com.oppo.push.app_secret` from the application's
 * `<meta-data>`. If either value is blank, [isOppoPushAvailable] returns false and [register]
 * rejects. Missing values never degrade to a dummy token.
 *
 * Callbacks from [registerCallback] update [latestRegId] and dispatch tokens through
 * [publishRegister], which resolves pending [register] calls if there are any; otherwise the
 * loaded plugin instance notifies `token` listeners through [emitToken].
 */
@CapacitorPlugin(name = "OppoPush")
class OppoPushPlugin : Plugin() {
  companion object {
    private const val TAG = "OppoPush"

    /**
     * Not re-emitted in load(). register() uses it to resolve right away.
     */
    private val latestRegId = AtomicReference<String?>(null)
    private val pendingRegisterCalls = CopyOnWriteArrayList<PluginCall>()

    @Volatile
    private var pluginInstance: OppoPushPlugin? = null

    fun isOppoPushAvailable(context: Context): Boolean {
      if (!isOppoFamily()) return false
      val appKey = readMeta(context, "com.oppo.push.app_key")
      val appSecret = readMeta(context, "com.oppo.push.app_secret")
      if (appKey.isBlank() || appSecret.isBlank()) return false
      return try {
        // HeytapPushManager is initialised before isSupportPush is asked. Any Throwable, including
        // a missing SDK class, reports unavailable.
        HeytapPushManager.init(context, false)
        HeytapPushManager.isSupportPush(context)
      } catch (_: Throwable) {
        false
      }
    }

    fun isOppoFamily(): Boolean {
      val ident =
        listOf(
          Build.BRAND?.lowercase(Locale.ROOT).orEmpty(),
          Build.MANUFACTURER?.lowercase(Locale.ROOT).orEmpty(),
        )
      return ident.any {
        it.contains("oppo") ||
          it.contains("realme") ||
          it.contains("oneplus") || it.contains("one plus")
      }
    }

    fun onRegisterFailed(reason: String) {
      for (call in drainPending()) {
        call.reject("oppo_register_failed", reason)
      }
    }

    private fun drainPending(): List<PluginCall> {
      if (pendingRegisterCalls.isEmpty()) return emptyList()
      val snapshot = pendingRegisterCalls.toList()
      pendingRegisterCalls.removeAll(snapshot)
      return snapshot
    }

    private fun publishRegister(regId: String) {
      val pendings = drainPending()
      if (pendings.isNotEmpty()) {
        val data = JSObject().put("regId", regId)
        for (call in pendings) {
          call.resolve(data)
        }
      } else {
        pluginInstance?.emitToken(regId)
      }
    }

    /**
     * Unlike publishRegister, this never notifies listeners. The cached path therefore only
     * settles promises.
     */
    private fun resolveRegister(regId: String) {
      val pendings = drainPending()
      if (pendings.isNotEmpty()) {
        val data = JSObject().put("regId", regId)
        for (call in pendings) {
          call.resolve(data)
        }
      }
    }

    /**
     * HeytapPush registration callback.
     */
    private val registerCallback =
      object : ICallBackResultService {
        override fun onRegister(
          responseCode: Int,
          registerId: String?,
          packageName: String?,
          appId: String?,
        ) {
          // A non-zero code rejects every pending call. Code 14 rejects with "code=14".
          if (responseCode != 0) {
            onRegisterFailed("code=$responseCode")
            return
          }
          val regid = registerId?.trim().orEmpty()
          if (regid.isEmpty()) {
            onRegisterFailed("regid_empty")
            return
          }
          // Cached before publishing, so a register() that arrives next resolves from the cache.
          latestRegId.set(regid)
          publishRegister(regid)
        }

        override fun onUnRegister(responseCode: Int, packageName: String, appId: String) {
          // Unregister results are ignored.
        }

        override fun onSetPushTime(responseCode: Int, pushTime: String?) {
          // Push time settings are not used.
        }

        override fun onGetPushStatus(responseCode: Int, status: Int) {
          // Do not consume push-status callbacks in the registration scenario
        }

        override fun onGetNotificationStatus(responseCode: Int, status: Int) {
          // Do not consume notification-related callbacks in the registration scenario
        }

        // Only logged. Pending calls stay open until onRegister or cancelPendingRegister.
        override fun onError(errorCode: Int, message: String?, packageName: String?, appId: String?) {
          Log.w(TAG, "sdk error code=$errorCode msg=$message")
        }
      }

    private fun readMeta(context: Context, key: String): String {
      return try {
        val info =
          context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
          )
        // Numeric meta-data values arrive as Integer and are stringified. A value of 12345 reads
        // as "12345".
        val raw = info.metaData?.get(key)?.toString()?.trim().orEmpty()
        raw
      } catch (e: Exception) {
        Log.w(TAG, "readMeta $key failed", e)
        ""
      }
    }
  }

  private fun emitToken(regId: String) {
    notifyListeners("token", JSObject().put("regId", regId))
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val data =
      JSObject()
        .put("available", isOppoPushAvailable(context.applicationContext))
        .put("brand", Build.BRAND ?: "")
        .put("manufacturer", Build.MANUFACTURER ?: "")
    call.resolve(data)
  }

  override fun load() {
    pluginInstance = this
  }

  @PluginMethod
  fun register(call: PluginCall) {
    val appContext = context.applicationContext
    if (!isOppoFamily()) {
      call.reject("oppo_unsupported")
      return
    }
    val appKey = readMeta(appContext, "com.oppo.push.app_key")
    val appSecret = readMeta(appContext, "com.oppo.push.app_secret")
    if (appKey.isBlank() || appSecret.isBlank()) {
      call.reject("oppo_credentials_missing")
      return
    }
    // The call is queued before register() so a synchronous callback finds it.
    pendingRegisterCalls.add(call)
    try {
      HeytapPushManager.init(appContext, false)
      HeytapPushManager.register(appContext, appKey, appSecret, registerCallback)
      // A regid already cached in this process resolves the pending calls right away.
      val cached = latestRegId.get()?.trim().orEmpty()
      if (cached.isNotEmpty()) {
        resolveRegister(cached)
      }
    } catch (e: Exception) {
      // The call is removed so it is not left pending to be settled again by a later callback.
      pendingRegisterCalls.remove(call)
      call.reject("oppo_register_failed", e)
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    try {
      // No callback is passed, and onUnRegister is ignored.
      HeytapPushManager.unRegister()
    } catch (_: Exception) {
      // Failures are ignored; unregister always resolves.
    }
    // The regId is deleted with the registration, so the next register waits for a new one.
    latestRegId.set(null)
    call.resolve()
  }

  /** Clears pending requests without notifying the JS side. */
  @PluginMethod
  fun cancelPendingRegister(call: PluginCall) {
    pendingRegisterCalls.clear()
    call.resolve()
  }

  override fun handleOnDestroy() {
    // Only detaches if no newer instance has replaced this one in load().
    if (pluginInstance === this) {
      pluginInstance = null
    }
    super.handleOnDestroy()
  }
}
