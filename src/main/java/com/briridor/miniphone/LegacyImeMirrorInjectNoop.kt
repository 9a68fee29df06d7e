/*
 * Holds value length, optional event sequence, and before and expected lengths.
 */
package com.briridor.miniphone

data class LegacyImeMirrorInjectNoop(
  val valueLength: Int,
  val eventSeq: Long?,
  val beforeLength: Int,
  val expectedLength: Int,
)
