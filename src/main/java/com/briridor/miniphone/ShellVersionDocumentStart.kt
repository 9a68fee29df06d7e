package com.briridor.miniphone

import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Gives every page the native shell's version before its own scripts run, as
 * `window.__miniphoneShell` ({platform, versionName, versionCode, buildType, flavor}).
 */
object ShellVersionDocumentStart {
  private val script: String by lazy(LazyThreadSafetyMode.NONE) {
    val shell = JSONObject()
      .put("platform", "android")
      .put("versionName", BuildConfig.VERSION_NAME)
      .put("versionCode", BuildConfig.VERSION_CODE)
      .put("buildType", BuildConfig.BUILD_TYPE)
      .put("flavor", BuildConfig.FLAVOR)
    "window.__miniphoneShell=Object.freeze($shell);"
  }

  /**
   * Returns true once the script is installed. A WebView without document-start script support,
   * or one whose provider refuses the script, answers false so the caller can try again later.
   */
  @JvmStatic
  fun install(webView: WebView): Boolean {
    return try {
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
      WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("*"))
      true
    } catch (_: Throwable) {
      false
    }
  }
}
