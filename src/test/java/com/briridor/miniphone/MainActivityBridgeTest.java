package com.briridor.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.PluginHandle;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
  @Test
  public void mainActivityStartsItsPageAndEveryPluginAnswersThroughTheBridge() throws Exception {
    BridgeDriver driver = BridgeDriver.start();
    assertTrue(driver.activity().getBridge().getWebView() instanceof MiniphoneCapacitorWebView);

    JSONObject answer = driver.call("Ads", "getCapabilities", new JSONObject(), 5000);

    assertTrue(answer.getBoolean("success"));
    assertEquals(true, answer.getJSONObject("data").getJSONObject("providers").getBoolean("turbo"));

    // Every plugin MainActivity registers answers through the bridge.
    java.lang.reflect.Field field = com.getcapacitor.Bridge.class.getDeclaredField("plugins");
    field.setAccessible(true);
    @SuppressWarnings("unchecked")
    Map<String, PluginHandle> plugins = (Map<String, PluginHandle>) field.get(driver.activity().getBridge());
    int own = 0;
    for (PluginHandle plugin : plugins.values()) {
      if (!plugin.getInstance().getClass().getName().startsWith("com.briridor.miniphone.")) continue;
      own++;
      JSONObject removed = driver.call(plugin.getId(), "removeAllListeners", new JSONObject(), 5000);
      assertTrue(plugin.getId() + ": " + removed, removed.getBoolean("success"));
    }
    assertEquals(30, own);

    // The WebView loaded the app's URL, which the bridge serves from assets/public/index.html.
    Uri loaded = Uri.parse(shadowOf(driver.activity().getBridge().getWebView()).getLastLoadedUrl());
    assertEquals(driver.activity().getBridge().getAppUrl(), loaded.toString());
    // As a WebView does, a URL with no path asks for "/".
    Uri url = loaded.getPath() == null || loaded.getPath().isEmpty() ? loaded.buildUpon().path("/").build() : loaded;
    WebResourceRequest request = new WebResourceRequest() {
      public Uri getUrl() { return url; }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
    WebResourceResponse page = driver.activity().getBridge().getWebViewClient()
        .shouldInterceptRequest(driver.activity().getBridge().getWebView(), request);
    String index = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/assets/public/index.html")), "UTF-8");
    String served = new String(page.getData().readAllBytes(), "UTF-8");
    // The bridge adds its own script to the page's head; the rest is the app's page.
    assertTrue(served.endsWith(index.substring(index.indexOf("</head>"))));
  }
}
