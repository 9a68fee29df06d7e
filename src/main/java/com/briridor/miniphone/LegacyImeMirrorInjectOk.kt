/*
 * Holds value length, optional event sequence and an optional caret position.
 */
package com.briridor.miniphone

data class LegacyImeMirrorInjectOk(
  val valueLength: Int,
  val eventSeq: Long?,
  val caret: Int? = null,
)
