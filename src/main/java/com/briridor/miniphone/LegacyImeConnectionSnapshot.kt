package com.briridor.miniphone

/** 输入连接快照：值长度 + 起始偏移 + selection/composing + 内容指纹。 */
internal data class LegacyImeConnectionSnapshot(
  val valueLength: Int,
  val startOffset: Int,
  val selectionStart: Int,
  val selectionEnd: Int,
  val composingStart: Int,
  val composingEnd: Int,
  val contentFingerprint: Int,
)
