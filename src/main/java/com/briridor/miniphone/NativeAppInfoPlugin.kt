/*
 * Returns the app's platform, version name, build number and package name to JavaScript in one
 * resolved object.
 */
package com.briridor.miniphone

import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NativeAppInfo")
class NativeAppInfoPlugin : Plugin() {
    @PluginMethod
    fun getInfo(call: PluginCall) {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P); older devices fall back to the deprecated int
        // versionCode, and both are sent as strings.
        val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }

        val payload = JSObject()
        payload.put("platform", "android")
        // A null versionName is reported as an empty string.
        payload.put("nativeAppVersion", packageInfo.versionName ?: "")
        payload.put("nativeAppBuildNumber", buildNumber)
        payload.put("bundleIdentifier", context.packageName)
        call.resolve(payload)
    }
}
