/*
 * Holds the preference key names and builtin bundle ID that the legacy switcher writes when
 * resetting hot-update state.
 */
package com.briridor.miniphone

/** Capgo CapacitorUpdater 持久化在 SharedPreferences 的键。 */
object CapgoHotUpdatePrefsConstants {
    const val NEXT_VERSION = "nextVersion"
    const val FALLBACK_VERSION = "pastVersion"
    const val PREVIEW_FALLBACK_VERSION = "previewFallbackVersion"
    const val BUILTIN_ID = "builtin"
}
