/*
 * Exposes the native gateway socket to JavaScript through Capacitor. Each plugin method checks its
 * arguments, forwards the work to NativeGatewayConnection, and then resolves or rejects the call
 * with a short error code. load() installs callbacks that turn socket events into listener events.
 * Binary payloads cross the bridge as base64 in both directions.
 */
package com.briridor.miniphone

import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeGateway")
class NativeGatewayPlugin : Plugin() {
  @PluginMethod
  fun isAvailable(call: PluginCall) {
    // Both flags are constant true. They are reported without checking any connection state.
    call.resolve(JSObject().put("available", true).put("binaryVoiceDirect", true))
  }

  @PluginMethod
  fun connect(call: PluginCall) {
    val gatewayUrl = call.getString("url")?.trim().orEmpty()
    if (!gatewayUrl.startsWith("ws://") && !gatewayUrl.startsWith("wss://")) {
      call.reject("gateway_url_invalid")
      return
    }
    // The reused and ready flags come straight from the connection result and are passed back to
    // the caller unchanged.
    val result = NativeGatewayConnection.connect(gatewayUrl)
    call.resolve(
      JSObject()
        .put("reused", result.reused)
        .put("ready", result.ready),
    )
  }

  @PluginMethod
  fun sendText(call: PluginCall) {
    val text = call.getString("text")
    // A missing text argument and a refused send both reject with the same code, so the caller
    // cannot tell them apart.
    if (text == null || !NativeGatewayConnection.sendText(text)) {
      call.reject("gateway_not_connected")
      return
    }
    call.resolve()
  }

  @PluginMethod
  fun sendBinary(call: PluginCall) {
    val data = try {
      // Malformed base64 makes decode throw IllegalArgumentException. The throw is mapped to null
      // here, so it rejects as gateway_binary_invalid.
      Base64.decode(call.getString("base64")?.trim().orEmpty(), Base64.DEFAULT)
    } catch (e: IllegalArgumentException) {
      null
    }
    if (data == null) {
      call.reject("gateway_binary_invalid")
      return
    }
    // A payload that cannot be decoded is reported before connection state is checked.
    if (!NativeGatewayConnection.sendBinary(data)) {
      call.reject("gateway_not_connected")
      return
    }
    call.resolve()
  }

  @PluginMethod
  fun close(call: PluginCall) {
    NativeGatewayConnection.close()
    call.resolve()
  }

  override fun load() {
    // Records which plugin instance installed the handlers. handleOnDestroy uses it to clear the
    // handlers only while this instance still owns them.
    NativeGatewayConnection.callbackOwner = this
    NativeGatewayConnection.onOpen = {
      notifyListeners("open", JSObject())
    }
    NativeGatewayConnection.onText = { text ->
      notifyListeners("message", JSObject().put("text", text))
    }
    NativeGatewayConnection.onBinary = { data ->
      notifyListeners("binary", JSObject().put("base64", Base64.encodeToString(data, Base64.NO_WRAP)))
    }
    NativeGatewayConnection.onClose = { code, reason ->
      notifyListeners("close", JSObject().put("code", code).put("reason", reason))
    }
    NativeGatewayConnection.onError = { message ->
      notifyListeners("error", JSObject().put("message", message))
    }
  }

  override fun handleOnDestroy() {
    // Uses an identity comparison, so destroying an older instance leaves handlers installed by a
    // newer one untouched.
    if (NativeGatewayConnection.callbackOwner === this) {
      NativeGatewayConnection.callbackOwner = null
      NativeGatewayConnection.onOpen = null
      NativeGatewayConnection.onText = null
      NativeGatewayConnection.onBinary = null
      NativeGatewayConnection.onClose = null
      NativeGatewayConnection.onError = null
    }
    super.handleOnDestroy()
  }
}
