package com.briridor.miniphone

/** Classic IME COMMIT 镜像转发 vs 仅结束本机 composing vs 丢弃。 */
enum class LegacyImeCommitDispatch {
  /** 转发给 WebView 镜像插入已提交文本。 */
  FORWARD,
  /** 不向 WebView 再插一遍，只 finishComposingText。 */
  FINISH_COMPOSING,
  /** 不转发也不 finish。 */
  DROP,
}
