/*
 * Possible outcomes when deciding how to handle a mirrored IME commit.
 */
package com.briridor.miniphone

enum class LegacyImeCommitMirrorAction {
  MIRROR,
  DISCARD,
  NONE,
}
