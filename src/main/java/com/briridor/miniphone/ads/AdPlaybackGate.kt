package com.briridor.miniphone.ads

/**
 * Pure decision table for when a running ad attempt may be released,
 * given its current state and the incoming host signal.
 */
fun decideAdRelease(
    phase: AdAttemptPhase,
    settled: Boolean,
    closeArrived: Boolean,
    hostInForeground: Boolean,
    hostWasCovered: Boolean,
    signal: AdReleaseSignal,
): AdReleaseDecision = when {
    // Once the attempt is settled or closed, no signal may release it again; onClosed has already
    // armed its own finish.
    settled || closeArrived -> AdReleaseDecision.Ignore
    signal == AdReleaseSignal.PageStarted -> {
        // A page start while the host is backgrounded is not treated as a reload.
        if (hostInForeground) AdReleaseDecision.RejectReloaded else AdReleaseDecision.Ignore
    }
    phase == AdAttemptPhase.Showing && hostWasCovered -> AdReleaseDecision.ArmResolve
    else -> AdReleaseDecision.Ignore
}
