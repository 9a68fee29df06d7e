package com.briridor.miniphone

/** Classic IME：上次已镜像/转发给 WebView 的 composing 与 COMMIT。 */
data class LegacyImeCommitLatch(
  val composingText: String? = null,
  val lastCommitText: String? = null,
  val lastCommitAtMs: Long = 0L,
)
