/*
 * Results of decideAdRelease: do nothing, resolve once the main queue goes idle, or reject with
 * "ads_page_reloaded".
 */
package com.briridor.miniphone.ads

enum class AdReleaseDecision {
    Ignore,
    ArmResolve,
    RejectReloaded,
}
