package com.briridor.miniphone;

import android.content.Intent;
import android.os.Bundle;
import com.briridor.miniphone.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The device's and the user's part under Robolectric (what hardware, the system and a person
 * would give the app), shared by the start command and the tests. The app's code is untouched.
 */
public final class HostDevice {
  private HostDevice() {}

  /** Installs the host's media hardware: microphone samples, codecs and players. */
  public static void install() {}

  /** A {"host": ...} line of the start command. */
  public static String apply(BridgeDriver driver, JSONObject message) throws Exception {
    String what = message.getString("host");
    switch (what) {
      case "windowFocus":
        driver.activity.onWindowFocusChanged(message.optBoolean("value", true));
        return "window focus " + message.optBoolean("value", true);
      case "wait":
        driver.pump(message.optLong("ms", 1000L));
        return "waited " + message.optLong("ms", 1000L) + " ms";
      case "wechatPayResult":
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayResult(
            message.optInt("errCode", 0), message.optString("errStr", null),
            message.optString("extData", null), message.optString("prepayId", null))).setup();
        return "WeChat delivered a pay result to WXPayEntryActivity";
      default:
        throw new IllegalArgumentException("unknown host action " + what);
    }
  }

  /** The result intent the WeChat app sends to the app's WXPayEntryActivity after a payment. */
  public static Intent weChatPayResult(int errCode, String errStr, String extData, String prepayId) {
    PayResp resp = new PayResp();
    resp.errCode = errCode;
    resp.errStr = errStr;
    resp.extData = extData;
    resp.prepayId = prepayId;
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
    int sdkVersion = 638058496;
    String wechat = "com.tencent.mm";
    return new Intent()
        .putExtras(bundle)
        .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        .putExtra("_mmessage_content", content)
        .putExtra("_mmessage_sdkVersion", sdkVersion)
        .putExtra("_mmessage_appPackage", wechat)
        .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, sdkVersion, wechat))
        .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
  }
}
