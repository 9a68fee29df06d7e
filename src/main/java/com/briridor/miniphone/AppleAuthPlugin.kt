/*
 * Registers the AppleAuth plugin, whose signIn always rejects with a fixed code telling the web
 * side to use web login on Android.
 */
package com.briridor.miniphone

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Android 当前使用 Web OAuth，保留桥接但拒绝原生授权尝试。 */
@CapacitorPlugin(name = "AppleAuth")
class AppleAuthPlugin : Plugin() {
    @PluginMethod
    fun signIn(call: PluginCall) {
        call.reject("apple_auth_unavailable_android_use_web_login")
    }
}
