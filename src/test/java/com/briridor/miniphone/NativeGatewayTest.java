package com.briridor.miniphone;

import static com.briridor.miniphone.BridgeDriver.data;
import static com.briridor.miniphone.BridgeDriver.error;
import static com.briridor.miniphone.BridgeDriver.o;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

/** The NativeGateway job against the gateway server stand-in, and the signal ledger's rules. */
@RunWith(RobolectricTestRunner.class)
public class NativeGatewayTest {
  @Test
  public void connectSendReceiveAndClose() throws Exception {
    try (GatewayStandIn server = GatewayStandIn.start(0)) {
      BridgeDriver driver = BridgeDriver.start();
      String open = driver.listen("NativeGateway", "open");
      String message = driver.listen("NativeGateway", "message");
      String binary = driver.listen("NativeGateway", "binary");
      String close = driver.listen("NativeGateway", "close");
      assertEquals("gateway_url_invalid",
          driver.call("NativeGateway", "connect", o("url", "https://127.0.0.1/"), 5000).getJSONObject("error").getString("message"));

      assertFalse(driver.call("NativeGateway", "connect", o("url", server.url()), 5000).getJSONObject("data").getBoolean("reused"));
      driver.await(open, 5000);
      JSONObject again = driver.call("NativeGateway", "connect", o("url", server.url()), 5000).getJSONObject("data");
      assertTrue(again.getBoolean("reused") && again.getBoolean("ready"));

      String connect = o("type", "connect", "protocolVersion", 1, "accessToken", "tok", "deviceId", "dev1").toString();
      assertTrue(driver.call("NativeGateway", "sendText", o("text", connect), 5000).getBoolean("success"));
      JSONObject ok = new JSONObject(driver.await(message, 5000).getJSONObject("data").getString("text"));
      assertEquals("connect.ok", ok.getString("type"));
      assertEquals("dev1", ok.getString("deviceId"));

      driver.call("NativeGateway", "sendBinary", o("base64", "AQIDBA=="), 5000);
      assertEquals("AQIDBA==", driver.await(binary, 5000).getJSONObject("data").getString("base64"));

      // The server closes a connection whose connect frame is invalid: the page hears close.
      String bad = o("type", "connect", "protocolVersion", 1, "accessToken", "", "deviceId", "dev1").toString();
      driver.call("NativeGateway", "sendText", o("text", bad), 5000);
      assertEquals(1008, driver.await(close, 5000).getJSONObject("data").getInt("code"));

      driver.call("NativeGateway", "connect", o("url", server.url()), 5000);
      driver.await(open, 5000);
      assertTrue(driver.call("NativeGateway", "close", o(), 5000).getBoolean("success"));
      assertEquals("gateway_not_connected",
          driver.call("NativeGateway", "sendText", o("text", "x"), 5000).getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void signalLedgerSettlesOnceJoinsDuplicatesAndRefusesConflicts() {
    AtomicLong clock = new AtomicLong();
    NativeGatewaySignalLedger ledger = new NativeGatewaySignalLedger(clock::get);
    List<NativeGatewaySignalLedger.Result> results = new ArrayList<>();
    assertEquals(NativeGatewaySignalLedger.Admit.SEND, ledger.admit("w1", "e1", "f1", "frame1", r -> { results.add(r); return kotlin.Unit.INSTANCE; }));
    assertEquals(NativeGatewaySignalLedger.Admit.JOINED, ledger.admit("w2", "e1", "f1", "frame1", r -> { results.add(r); return kotlin.Unit.INSTANCE; }));
    assertEquals(NativeGatewaySignalLedger.Admit.CONFLICT, ledger.admit("w3", "e1", "f2", "frame2", r -> kotlin.Unit.INSTANCE));

    assertTrue(ledger.settle("w1", true, "{\"type\":\"ack\"}"));
    assertFalse(ledger.settle("w1", true, "{\"type\":\"ack\"}"));
    assertEquals(2, results.size());
    assertTrue(results.get(0).getAcked() && results.get(1).getAcked());
    assertTrue(ledger.isEmpty());
    // Once settled, the same clientEventId is a new submit.
    assertEquals(NativeGatewaySignalLedger.Admit.SEND, ledger.admit("w4", "e1", "f2", "frame4", r -> kotlin.Unit.INSTANCE));
    assertFalse(ledger.settle("w9", false, "{}"));
  }

  @Test
  public void signalLedgerResendsAfterADropAndExpiresUnanswered() {
    AtomicLong clock = new AtomicLong();
    NativeGatewaySignalLedger ledger = new NativeGatewaySignalLedger(clock::get);
    List<String> reasons = new ArrayList<>();
    ledger.admit("a", "ea", "fa", "frameA", r -> { reasons.add("a:" + r.getReason()); return kotlin.Unit.INSTANCE; });
    ledger.admit("b", "eb", "fb", "frameB", r -> { reasons.add("b:" + r.getReason()); return kotlin.Unit.INSTANCE; });
    assertEquals(List.of("a", "b"), ledger.pendingIds());
    ledger.markSent("a");
    ledger.markSent("b");

    // A dropped socket clears the send marks: no submit timeout runs until they are sent again.
    ledger.disconnected();
    clock.set(NativeGatewaySignalLedger.SUBMIT_TIMEOUT_MS + 1);
    ledger.expire();
    assertTrue(reasons.isEmpty());
    ledger.markSent("a");
    clock.addAndGet(NativeGatewaySignalLedger.SUBMIT_TIMEOUT_MS);
    ledger.expire();
    assertEquals(List.of("a:signal_submit_timeout"), reasons);
    clock.set(NativeGatewaySignalLedger.MAX_WAIT_MS);
    ledger.expire();
    assertEquals(List.of("a:signal_submit_timeout", "b:signal_submit_max_wait"), reasons);
    assertNull(ledger.frame("b"));
  }
}
