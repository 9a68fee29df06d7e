package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The legacy IME repair's rules that MiniphoneCapacitorWebView rests on. */
public class LegacyImeRulesTest {
  @Test
  public void mirrorInjectRepliesOfBothFormsParseAndMalformedOnesDoNot() {
    LegacyImeMirrorInjectOk ok = LegacyImeRecoveryDecision.parseMirrorInjectOk("ok:12:7:9");
    assertEquals(12, ok.getValueLength());
    assertEquals(Long.valueOf(7), ok.getEventSeq());
    assertEquals(Integer.valueOf(9), ok.getCaret());

    LegacyImeMirrorInjectNoop noop = LegacyImeRecoveryDecision.parseMirrorInjectNoop("noop:3:8:4:6");
    assertEquals(3, noop.getValueLength());
    assertEquals(4, noop.getBeforeLength());
    assertEquals(6, noop.getExpectedLength());

    assertNull(LegacyImeRecoveryDecision.parseMirrorInjectOk("noop:3:8:4:6"));
    assertNull(LegacyImeRecoveryDecision.parseMirrorInjectOk("ok:"));
    assertNull(LegacyImeRecoveryDecision.parseMirrorInjectOk("ok:-1:2"));
    assertNull(LegacyImeRecoveryDecision.parseMirrorInjectNoop("noop:3:8"));
    assertNull(LegacyImeRecoveryDecision.parseMirrorInjectNoop("ok:12:7:9"));
  }

  @Test
  public void legacyImeRecoveryGate() {
    LegacyWebViewGate.WebViewIdentity oldChrome = new LegacyWebViewGate.WebViewIdentity("com.google.android.webview", "80.0.1", 80);
    LegacyWebViewGate.WebViewIdentity modern = new LegacyWebViewGate.WebViewIdentity("com.google.android.webview", "120.0.1", 120);
    assertTrue(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(oldChrome, 29, false, false));
    assertFalse(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(modern, 35, false, false));
    assertTrue(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(modern, 35, false, true));
    assertFalse(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(modern, 35, true, false));
    LegacyWebViewGate.WebViewIdentity huawei = new LegacyWebViewGate.WebViewIdentity("com.huawei.webview", "14.0.0", 14);
    assertTrue(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(huawei, 29, true, false));
    assertFalse(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(huawei, 31, true, false));
    assertFalse(LegacyWebViewGate.INSTANCE.shouldEnableLegacyImeRecovery(huawei, 29, false, false));
  }

  @Test
  public void unlandedTailKeepsOnlyWhatDidNotLand() {
    assertEquals("lo", LegacyImeRecoveryDecision.unlandedTail(5, 8, "hello"));
    assertEquals("", LegacyImeRecoveryDecision.unlandedTail(5, 10, "hello"));
    assertEquals("hello", LegacyImeRecoveryDecision.unlandedTail(5, 5, "hello"));
    // A surrogate pair is never split: the tail starts at the pair's first half.
    assertEquals("\uD83D\uDE00", LegacyImeRecoveryDecision.unlandedTail(0, 2, "a\uD83D\uDE00"));
  }
}
