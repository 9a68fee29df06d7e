package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NativeSpeechMode's rules: which input mode a device gets, and the empty-hold fallback. */
public class SpeechModeRulesTest {
  private static final NativeSpeechMode MODE = NativeSpeechMode.INSTANCE;

  @Test
  public void inputModeFollowsOverrideOptInCacheAndSignatures() {
    assertEquals("cloud_file", MODE.resolveInputMode("cloud_file", null, null, "sig", true, false, null, false));
    assertEquals("cloud_file", MODE.resolveInputMode("auto", "local", null, "sig", true, false, null, true));
    // A cached cloud mode holds only while the recognition profile is unchanged.
    assertEquals("cloud_file", MODE.resolveInputMode("auto", "cloud_file", "sig", "sig", true, false, null, false));
    assertEquals("hold", MODE.resolveInputMode("auto", "cloud_file", "old", "sig", true, false, null, false));
    // The system screen wins over a cached cloud mode, and only with a matching legacy signature.
    assertEquals("system_activity", MODE.resolveInputMode("auto", "cloud_file", "sig", "sig", false, true, "sig", false));
    assertEquals("hold", MODE.resolveInputMode("local", null, null, "sig", false, true, "sig", false));
    assertEquals("local", MODE.normalizeCached(" nonsense "));
    assertEquals("auto", MODE.normalizeOverride(null));
  }

  @Test
  public void emptyHoldsPromoteAfterTwoLongOnes() {
    int streak = MODE.nextEmptyHoldStreak(0, " ", 1500, false, null);
    assertFalse(MODE.shouldPromoteEmptyHold(streak));
    assertEquals(streak, MODE.nextEmptyHoldStreak(streak, "", 900, false, null));
    streak = MODE.nextEmptyHoldStreak(streak, "", 1500, false, null);
    assertTrue(MODE.shouldPromoteEmptyHold(streak));
    assertEquals(0, MODE.nextEmptyHoldStreak(streak, "text", 1500, false, null));
    assertEquals(0, MODE.nextEmptyHoldStreak(streak, "", 1500, true, null));
    assertTrue(MODE.shouldAttachStopError("text", "speech_engine_denied"));
    assertFalse(MODE.shouldAttachStopError("text", "speech_network_error"));
    assertFalse(MODE.isAvailableWithMicrophone(false, true, true, "hold"));
  }
}
