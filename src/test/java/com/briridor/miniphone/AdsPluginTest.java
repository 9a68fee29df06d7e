package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Ads plugin's rewarded ad against the Turbo SDK stand-in (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class AdsPluginTest {
  private static JSONObject show() throws Exception {
    return new JSONObject().put("provider", "turbo").put("placementId", "p1").put("userId", "u1").put("sessionId", "s1");
  }

  @Test
  public void initializeThenShowRewardedResolvesRewardedWithItsEvents() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject early = driver.call("Ads", "showRewarded", show(), 5000);
    assertEquals("ads_not_initialized", early.getJSONObject("error").getString("message"));

    String visible = driver.listen("Ads", "rewardedVisible");
    String platform = driver.listen("Ads", "rewardedPlatform");
    JSONObject init = driver.call("Ads", "initialize", new JSONObject().put("provider", "turbo").put("appId", "a123"), 5000);
    assertTrue(init.getJSONObject("data").getBoolean("initialized"));

    JSONObject shown = driver.call("Ads", "showRewarded", show(), 10000);
    assertTrue(shown.toString(), shown.getJSONObject("data").getBoolean("rewarded"));
    driver.await(visible, 1000);
    StringBuilder stages = new StringBuilder();
    for (int i = 0; i < 4; i++) {
      stages.append(new JSONObject(driver.await(platform, 1000).getJSONObject("data").getString("payload")).getString("stage")).append(' ');
    }
    assertEquals("load visible reward close ", stages.toString());
  }

  @Test
  public void badArgumentsAndAnEmptyFillReject() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    assertEquals("ads_provider_unknown",
        driver.call("Ads", "initialize", new JSONObject().put("provider", "x").put("appId", "a"), 5000)
            .getJSONObject("error").getString("message"));
    assertEquals("ads_app_id_invalid",
        driver.call("Ads", "initialize", new JSONObject().put("provider", "turbo").put("appId", " "), 5000)
            .getJSONObject("error").getString("message"));
    driver.call("Ads", "initialize", new JSONObject().put("provider", "turbo").put("appId", "a123"), 5000);
    assertEquals("ads_show_invalid",
        driver.call("Ads", "showRewarded", show().put("userId", ""), 5000).getJSONObject("error").getString("message"));
    System.setProperty("standin.turbo.fill", "false");
    try {
      JSONObject noFill = driver.call("Ads", "showRewarded", show(), 10000);
      assertFalse(noFill.getBoolean("success"));
      assertEquals("ads_load_failed:4001 no fill", noFill.getJSONObject("error").getString("message"));
    } finally {
      System.clearProperty("standin.turbo.fill");
    }
  }
}
