/*
 * Pairs an optional recording path with an optional RecordingRepair.
 */
package com.briridor.miniphone.realtimevoice

data class RecordingPlayback(
    val path: String?,
    val repair: RecordingRepair?,
)
