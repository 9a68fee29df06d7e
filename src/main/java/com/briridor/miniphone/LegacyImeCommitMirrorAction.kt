package com.briridor.miniphone

internal enum class LegacyImeCommitMirrorAction {
  MIRROR,
  DISCARD,
  NONE,
}
