/*
 * Persists the input-method compatibility switch as one boolean in a private preferences file,
 * always reached through the application context.
 */
package com.briridor.miniphone

import android.content.Context

/** 输入法兼容模式开关。 */
object AndroidInputCompatMode {
    private const val PREFS = "mp.inputCompat"
    private const val KEY = "useInputCompatMode"

    fun isEnabled(context: Context): Boolean {
        return try {
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY, false)
        } catch (_: Exception) {
            // Any failure while reading counts as switched off.
            false
        }
    }

    fun setEnabled(context: Context, enabled: Boolean): Boolean {
        return try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // commit writes synchronously, and reading back with the opposite default confirms the
            // stored value, so true means the new setting really took.
            prefs.edit().putBoolean(KEY, enabled).commit() && prefs.getBoolean(KEY, !enabled) == enabled
        } catch (_: Exception) {
            false
        }
    }
}
