package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
  @Test
  public void mainActivityStartsAndAPluginAnswersThroughTheBridge() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    assertTrue(driver.activity().getBridge().getWebView() instanceof MiniphoneCapacitorWebView);

    JSONObject answer = driver.call("Ads", "getCapabilities", new JSONObject(), 5000);

    assertTrue(answer.getBoolean("success"));
    assertEquals(true, answer.getJSONObject("data").getJSONObject("providers").getBoolean("turbo"));
  }
}
