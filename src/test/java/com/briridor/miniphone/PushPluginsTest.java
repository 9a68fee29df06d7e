package com.briridor.miniphone;

import static com.briridor.miniphone.BridgeDriver.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The five push plugins against the push SDK stand-ins (stubs/), through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PushPluginsTest {
  @After
  public void clearSettings() {
    for (String vendor : new String[] {"xiaomi", "vivo", "oppo", "honor", "huawei"}) {
      System.clearProperty("standin.push." + vendor + ".register");
      System.clearProperty("standin.push." + vendor + ".supported");
    }
  }

  private static BridgeDriver onBrand(String brand) {
    ShadowBuild.setBrand(brand);
    ShadowBuild.setManufacturer(brand);
    return BridgeDriver.start();
  }

  private static String regId(BridgeDriver driver, String plugin) throws Exception {
    String regId = data(driver.call(plugin, "register", new JSONObject(), 5000)).getString("regId");
    assertTrue(regId, regId.startsWith(plugin.replace("Push", "").toLowerCase()) && regId.length() > 20);
    return regId;
  }

  @Test
  public void xiaomiRegistersThroughItsReceiverAndUnregisters() throws Exception {
    BridgeDriver driver = onBrand("Xiaomi");
    assertTrue(data(driver.call("XiaomiPush", "isAvailable", new JSONObject(), 5000)).getBoolean("available"));
    String first = regId(driver, "XiaomiPush");
    data(driver.call("XiaomiPush", "unregister", new JSONObject(), 5000));
    // The deleted regId is not handed out again: the next register waits for a new one.
    assertNotEquals(first, regId(driver, "XiaomiPush"));
  }

  @Test
  public void vivoTurnsOnPushAndReadsTheRegId() throws Exception {
    BridgeDriver driver = onBrand("vivo");
    assertTrue(data(driver.call("VivoPush", "isAvailable", new JSONObject(), 5000)).getBoolean("available"));
    regId(driver, "VivoPush");
    data(driver.call("VivoPush", "unregister", new JSONObject(), 5000));
  }

  @Test
  public void oppoRegistersAndALaterSdkResultReachesTheTokenEvent() throws Exception {
    BridgeDriver driver = onBrand("OPPO");
    String token = driver.listen("OppoPush", "token");
    String regId = regId(driver, "OppoPush");
    // The second register resolves from the cache, so the SDK's own answer goes to listeners.
    assertEquals(regId, regId(driver, "OppoPush"));
    assertEquals(regId, driver.await(token, 5000).getJSONObject("data").getString("regId"));
    data(driver.call("OppoPush", "unregister", new JSONObject(), 5000));
    assertNotEquals(regId, regId(driver, "OppoPush"));
  }

  @Test
  public void honorRegistersAndUnregisters() throws Exception {
    BridgeDriver driver = onBrand("HONOR");
    assertTrue(data(driver.call("HonorPush", "isAvailable", new JSONObject(), 5000)).getBoolean("available"));
    String first = regId(driver, "HonorPush");
    data(driver.call("HonorPush", "unregister", new JSONObject(), 5000));
    assertNotEquals(first, regId(driver, "HonorPush"));
  }

  @Test
  public void huaweiRegistersAndARefreshedTokenReachesTheTokenEvent() throws Exception {
    BridgeDriver driver = onBrand("HUAWEI");
    String token = driver.listen("HuaweiPush", "token");
    String first = regId(driver, "HuaweiPush");
    // HMS hands a refreshed token to the app's push service, which passes it on to listeners.
    HostDevice.pushTokenRefresh("huawei");
    String refreshed = driver.await(token, 5000).getJSONObject("data").getString("regId");
    assertTrue(refreshed.startsWith("huawei-"));
    assertFalse(refreshed.equals(first));
    data(driver.call("HuaweiPush", "unregister", new JSONObject(), 5000));
  }

  @Test
  public void refusedOrUnsupportedRegistrationsReject() throws Exception {
    BridgeDriver driver = onBrand("Xiaomi");
    System.setProperty("standin.push.xiaomi.register", "fail");
    JSONObject refused = driver.call("XiaomiPush", "register", new JSONObject(), 5000);
    assertFalse(refused.getBoolean("success"));
    assertEquals("xiaomi_register_failed", refused.getJSONObject("error").getString("message"));
    assertEquals("code=907", refused.getJSONObject("error").getString("code"));
    JSONObject wrongBrand = driver.call("VivoPush", "register", new JSONObject(), 5000);
    assertEquals("vivo_unsupported", wrongBrand.getJSONObject("error").getString("message"));
  }
}
