package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.briridor.miniphone.wxapi.WXPayEntryActivity;

/** WeChat Pay, Alipay and in-app review with the served SDKs. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndReviewPluginsTest {
  @Test
  public void weChatPayStartsWeChatsPayScreenAndItsResultReachesTheEntryActivity() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject pay = new JSONObject().put("appId", "YOUR_WECHAT_APP_ID").put("partnerId", "p").put("prepayId", "wx1")
        .put("packageValue", "Sign=WXPay").put("nonceStr", "n").put("timeStamp", "1").put("sign", "s").put("orderNo", "o1");
    assertEquals("wechat_not_installed",
        driver.call("WeChatPay", "sendPayRequest", pay, 5000).getJSONObject("error").getString("message"));

    HostDevice.installWeChat();
    JSONObject caps = driver.call("WeChatPay", "getCapabilities", new JSONObject(), 5000).getJSONObject("data");
    assertTrue(caps.getBoolean("installed"));
    assertTrue(caps.getBoolean("supported"));
    assertTrue(driver.call("WeChatPay", "sendPayRequest", pay, 5000).getJSONObject("data").getBoolean("accepted"));
    // The SDK opens WeChat's pay screen with the order.
    Intent payScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(HostDevice.WECHAT_PAY_ENTRY, payScreen.getComponent().getClassName());
    assertEquals("wx1", payScreen.getStringExtra("_wxapi_payreq_prepayid"));
    assertEquals("wechat_pay_app_id_mismatch",
        driver.call("WeChatPay", "sendPayRequest", pay.put("appId", "other"), 5000).getJSONObject("error").getString("message"));

    // WeChat answers the app's WXPayEntryActivity; the page consumes the result once.
    Robolectric.buildActivity(WXPayEntryActivity.class, HostDevice.weChatPayResult(-2, "cancel", "o1", "wx1")).setup();
    JSONObject result = driver.call("WeChatPay", "consumePendingResult", new JSONObject(), 5000).getJSONObject("data");
    assertTrue(result.getBoolean("hasResult"));
    assertEquals(-2, result.getInt("errCode"));
    assertEquals("o1", result.getString("orderNo"));
    assertFalse(driver.call("WeChatPay", "consumePendingResult", new JSONObject(), 5000).getJSONObject("data").getBoolean("hasResult"));
  }

  @Test
  public void alipayPayAnswersWithTheSdkResultStatus() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject answer = driver.call("Alipay", "pay", new JSONObject().put("orderString", "app_id=1&biz_content=x"), 20000);
    assertTrue(answer.toString(), answer.getBoolean("success"));
    // Without the Alipay app or a reachable Alipay server the SDK fails the order: 4000. (5000 is its
    // refusal of a repeated request, which it gives without reading the order.)
    assertEquals("4000", answer.getJSONObject("data").getString("resultStatus"));
  }

  @Test
  public void requestReviewRunsTheReviewFlowToItsEnd() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    JSONObject answer = driver.call("AppReview", "requestReview", new JSONObject(), 10000);
    assertTrue(answer.toString(), answer.getBoolean("success"));
  }
}
