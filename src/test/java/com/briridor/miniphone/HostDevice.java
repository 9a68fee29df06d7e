package com.briridor.miniphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import com.briridor.miniphone.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.Iterator;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's and the user's part under Robolectric (what hardware, the system and a person
 * would give the app), shared by the start command and the tests. The app's code is untouched.
 */
public final class HostDevice {
  private HostDevice() {}

  /** Installs the host's media hardware: a media player that knows every clip's length. */
  public static void install() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
  }

  /** A {"host": ...} line of the start command. */
  public static String apply(BridgeDriver driver, JSONObject message) throws Exception {
    String what = message.getString("host");
    switch (what) {
      case "wait":
        driver.pump(message.optLong("ms", 1000L));
        return "waited " + message.optLong("ms", 1000L) + " ms";
      case "windowFocus":
        driver.controller.windowFocusChanged(message.optBoolean("value", true));
        return "window focus " + message.optBoolean("value", true);
      case "pause":
        driver.controller.pause();
        return "activity paused";
      case "resume":
        driver.controller.resume();
        return "activity resumed";
      case "click":
        return click(driver, message.getString("tag"));
      case "timePicker":
        return timePicker(message.optString("time", null));
      case "newIntent":
        driver.controller.newIntent(intentWithExtras(message.optJSONObject("extras")));
        return "new intent delivered to MainActivity";
      case "nightMode":
        return nightMode(driver, message.optBoolean("value", true));
      case "renderProcessGone":
        return renderProcessGone(driver, message.optBoolean("crashed", true));
      case "wechatPayResult":
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatPayResult(
            message.optInt("errCode", 0), message.optString("errStr", null),
            message.optString("extData", null), message.optString("prepayId", null))).setup();
        return "WeChat delivered a pay result to WXPayEntryActivity";
      default:
        throw new IllegalArgumentException("unknown host action " + what);
    }
  }

  /** The user taps the view with [tag] in the activity's window. */
  public static String click(BridgeDriver driver, String tag) {
    View view = driver.activity().getWindow().getDecorView().findViewWithTag(tag);
    if (view == null) return "no view tagged " + tag + " on screen";
    view.performClick();
    return "clicked " + tag;
  }

  /** The user sets the open time picker to [time] ("HH:mm") and confirms, or cancels it (null). */
  public static String timePicker(String time) {
    TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
    if (dialog == null || !dialog.isShowing()) return "no time picker open";
    if (time == null) {
      dialog.cancel();
      return "time picker cancelled";
    }
    String[] parts = time.split(":");
    dialog.updateTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return "time picker set to " + time;
  }

  public static Intent intentWithExtras(JSONObject extras) throws Exception {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if (extras != null) {
      for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
        String key = keys.next();
        intent.putExtra(key, extras.get(key).toString());
      }
    }
    return intent;
  }

  /** The system switches dark mode, which MainActivity handles as a configuration change. */
  public static String nightMode(BridgeDriver driver, boolean night) {
    Configuration config = new Configuration(driver.activity().getResources().getConfiguration());
    config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
        | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    driver.controller.configurationChange(config);
    return "night mode " + night;
  }

  /** The WebView's renderer process dies; the WebView reports it to the bridge's client. */
  public static String renderProcessGone(BridgeDriver driver, boolean crashed) {
    RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
      @Override
      public boolean didCrash() {
        return crashed;
      }

      @Override
      public int rendererPriorityAtExit() {
        return 0;
      }
    };
    boolean handled = driver.activity().getBridge().getWebViewClient()
        .onRenderProcessGone(driver.activity().getBridge().getWebView(), detail);
    return "render process gone (crashed=" + crashed + "), handled=" + handled;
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
