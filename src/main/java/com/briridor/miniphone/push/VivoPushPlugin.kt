/*
 * Bridges the vivo push client to JavaScript through three methods: an availability check,
 * registration and unregistration. Registration initializes the client with the privacy statement
 * accepted, turns push on, and then queries the regId. The call is settled only after those
 * callbacks complete. The last good regId sits in a companion-level AtomicReference. Both the
 * static onRegId and the query callbacks update it, and the query uses it as a fallback when it
 * fails or returns nothing.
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
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import java.util.concurrent.atomic.AtomicReference

/**
 * vivo 推送插件。
 */
@CapacitorPlugin(name = "VivoPush")
class VivoPushPlugin : Plugin() {
  companion object {
    private const val TAG = "VivoPush"
    /**
     * Shared by every plugin instance and by onRegId. It only ever holds a trimmed, non-empty
     * value, and unregister never clears it.
     */
    private val latestRegId = AtomicReference<String?>(null)

    fun isVivoFamily(): Boolean {
      // A null brand becomes empty and the text is lowercased, so brand "iQOO" with manufacturer
      // "vivo" matches on both entries.
      val b = "${Build.BRAND ?: ""}".lowercase()
      val m = "${Build.MANUFACTURER ?: ""}".lowercase()
      return listOf(b, m).any { it.contains("vivo") || it.contains("iqoo") }
    }

    /** Build 品牌 + PushClient.isSupport()。 */
    fun isVivoPushAvailable(context: Context): Boolean {
      // Non-vivo devices return false without touching PushClient at all.
      if (!isVivoFamily()) return false
      return try {
        // 与 register() 一致：先 initialize 再查询 isSupport()。
        val config = PushConfig.Builder().agreePrivacyStatement(true).build()
        // initialize runs before isSupport, and any Throwable from either call makes the device
        // count as unavailable.
        PushClient.getInstance(context).initialize(config)
        PushClient.getInstance(context).isSupport()
      } catch (_: Throwable) {
        // 异常时视为不可用
        false
      }
    }

    @JvmStatic
    fun onRegId(regId: String?) {
      // An input of " abc " stores "abc". A null or blank input leaves the cached value unchanged.
      val c = regId?.trim().orEmpty()
      if (c.isNotEmpty()) latestRegId.set(c)
    }
  }

  private fun queryRegId(app: android.content.Context, call: PluginCall) {
    // Read once before the query starts, so a regId that arrives during the query is not used as
    // the fallback here.
    val cached = latestRegId.get()?.trim().orEmpty()
    // 主动拉取 regId，失败时回退到缓存值
    try {
      PushClient.getInstance(app).getRegId(object : IPushQueryActionListener {
        // The failure code is only reported when no cached value exists; otherwise the caller
        // still gets the cached regId.
        override fun onFail(p0: Int?) {
          if (cached.isNotEmpty()) {
            val out = JSObject()
            out.put("regId", cached)
            call.resolve(out)
          } else {
            call.reject("vivo_regid_failed", "code=${p0}")
          }
        }

        override fun onSuccess(p0: String?) {
          // With p0 " " and cached "x", id becomes "x". A reject happens only when both are empty.
          val id = p0?.trim().orEmpty().ifEmpty { cached }
          if (id.isEmpty()) {
            call.reject("vivo_regid_empty")
            return
          }
          // Each successful query refreshes the shared cache.
          latestRegId.set(id)
          val out = JSObject()
          out.put("regId", id)
          call.resolve(out)
        }
      })
    } catch (e: Exception) {
      // A synchronous exception from getRegId follows the same cached-or-reject rule as onFail.
      if (cached.isNotEmpty()) {
        val out = JSObject()
        out.put("regId", cached)
        call.resolve(out)
      } else {
        call.reject("vivo_regid_failed", e)
      }
    }
  }

  @PluginMethod
  fun isAvailable(call: PluginCall) {
    val out = JSObject()
    out.put("available", isVivoPushAvailable(context.applicationContext))
    out.put("brand", Build.BRAND ?: "")
    out.put("manufacturer", Build.MANUFACTURER ?: "")
    call.resolve(out)
  }

  @PluginMethod
  fun register(call: PluginCall) {
    val app = context.applicationContext
    // Rejects before initialize, so non-vivo devices never reach PushClient here.
    if (!isVivoFamily()) {
      call.reject("vivo_unsupported")
      return
    }
    try {
      val config = PushConfig.Builder()
        .agreePrivacyStatement(true)
        .build()
      PushClient.getInstance(app).initialize(config)
    } catch (e: Exception) {
      // An initialize failure is only logged, and turnOnPush is still attempted.
      Log.w(TAG, "initialize failed; continue turnOnPush", e)
    }
    try {
      PushClient.getInstance(app).turnOnPush(object : IPushActionListener {
        override fun onStateChanged(state: Int) {
          // The code treats any nonzero state as failure; state 0 hands the still-open call to
          // queryRegId, which settles it.
          if (state != 0) {
            call.reject("vivo_turn_on_failed", "state=$state")
            return
          }
          queryRegId(app, call)
        }
      })
    } catch (e: Exception) {
      call.reject("vivo_turn_on_failed", e)
    }
  }

  @PluginMethod
  fun unregister(call: PluginCall) {
    try {
      PushClient.getInstance(context.applicationContext)
        .turnOffPush(object : IPushActionListener {
          override fun onStateChanged(state: Int) {
            // Resolves whatever state is reported, and also when turnOffPush throws.
            call.resolve()
          }
        })
    } catch (_: Exception) {
      call.resolve()
    }
  }
}
