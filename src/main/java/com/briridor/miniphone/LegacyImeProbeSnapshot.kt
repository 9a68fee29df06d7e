package com.briridor.miniphone

/**
 * Value snapshot of the DOM text boundary touched by legacy IME guards.
 */
data class LegacyImeProbeSnapshot(
    val active: Boolean,
    val editorId: Long,
    val valueLength: Int,
    val selectionStart: Int,
    val selectionEnd: Int,
    val eventSeq: Long,
    val composing: Boolean,
    val textControl: Boolean = true
)
