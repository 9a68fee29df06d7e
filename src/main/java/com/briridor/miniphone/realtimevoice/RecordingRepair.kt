/*
 * Immutable value pairing a success flag and reason text with a sample count.
 */
package com.briridor.miniphone.realtimevoice

data class RecordingRepair(
    val ok: Boolean,
    val reason: String,
    val samples: Long
)
