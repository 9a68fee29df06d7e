/*
 * Phases of an ad attempt; the release gate arms an idle-time resolve only after an attempt
 * reaches Showing.
 */
package com.briridor.miniphone.ads

enum class AdAttemptPhase {
    Loading,
    Showing,
}
