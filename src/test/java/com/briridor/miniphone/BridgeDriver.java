package com.briridor.miniphone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Talks to the app as its page does: calls go in through window.androidBridge.postMessage, and
 * answers and events come back as the scripts the bridge evaluates in the page.
 */
public final class BridgeDriver {
  public final ActivityController<MainActivity> controller;
  private final List<JSONObject> received = new ArrayList<>();
  private final List<JSONObject> unprinted = new ArrayList<>();
  private int nextId;

  private BridgeDriver(ActivityController<MainActivity> controller) {
    this.controller = controller;
  }

  /** The current MainActivity (a recreate replaces it). */
  public MainActivity activity() {
    return controller.get();
  }

  private MessageHandler bridge() {
    return (MessageHandler) shadowOf(activity().getBridge().getWebView()).getJavascriptInterface("androidBridge");
  }

  /** The device's WebView package, which the bridge checks before it starts. */
  public static void installWebView(String versionName) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = versionName;
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  public static BridgeDriver start(Intent intent) {
    return start(intent, "120.0.6099.230");
  }

  /** Starts MainActivity as the launcher does, on a device whose WebView has [webViewVersion]. */
  public static BridgeDriver start(Intent intent, String webViewVersion) {
    installWebView(webViewVersion);
    HostShadows.SCRIPTS.clear();
    HostDevice.install();
    BridgeDriver driver = new BridgeDriver(Robolectric.buildActivity(MainActivity.class, intent).setup());
    // The window manager gives the shown window focus.
    driver.controller.windowFocusChanged(true);
    driver.pump(50);
    return driver;
  }

  public static BridgeDriver start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  /** Sends one call as the page would and returns its callbackId. */
  public String send(String pluginId, String methodName, JSONObject options) {
    try {
      return send(new JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  public String send(JSONObject message) {
    try {
      String callbackId = message.optString("callbackId", "");
      if (callbackId.isEmpty()) {
        callbackId = "c" + (++nextId);
        message.put("callbackId", callbackId);
      }
      if (!message.has("options")) message.put("options", new JSONObject());
      bridge().postMessage(message.toString());
      return callbackId;
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Runs the main looper for [millis] of real time, its clock keeping pace with the real one, and
   * collects what reached the page.
   */
  public List<JSONObject> pump(long millis) {
    List<JSONObject> fresh = new ArrayList<>();
    long start = System.nanoTime();
    long ran = 0;
    do {
      long due = (System.nanoTime() - start) / 1_000_000L;
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due - ran)));
      ran = Math.max(ran, due);
      for (String script; (script = HostShadows.SCRIPTS.poll()) != null; ) {
        JSONObject payload = payloadOf(script);
        if (payload != null) fresh.add(payload);
      }
      sleep(2);
    } while ((System.nanoTime() - start) / 1_000_000L < millis);
    received.addAll(fresh);
    unprinted.addAll(fresh);
    return fresh;
  }

  /** What reached the page since the last call, in order. */
  public List<JSONObject> takeUnprinted() {
    List<JSONObject> out = new ArrayList<>(unprinted);
    unprinted.clear();
    return out;
  }

  /** Waits for the next message to [callbackId]: the answer to a call, or an event to a listener. */
  public JSONObject await(String callbackId, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (true) {
      for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
        JSONObject payload = it.next();
        if (callbackId.equals(payload.optString("callbackId"))) {
          it.remove();
          return payload;
        }
      }
      if (System.currentTimeMillis() > end) throw new AssertionError("no message to " + callbackId + " within " + timeoutMs + " ms");
      pump(20);
    }
  }

  /** Waits for a message to [callbackId] that reaches the page after this call (earlier ones are dropped). */
  public JSONObject awaitNext(String callbackId, long timeoutMs) {
    pump(0);
    received.removeIf(payload -> callbackId.equals(payload.optString("callbackId")));
    return await(callbackId, timeoutMs);
  }

  /** Lets [millis] pass and returns the newest message to [callbackId] (older ones are dropped). */
  public JSONObject latest(String callbackId, long millis) {
    pump(millis);
    JSONObject last = null;
    for (Iterator<JSONObject> it = received.iterator(); it.hasNext(); ) {
      JSONObject payload = it.next();
      if (callbackId.equals(payload.optString("callbackId"))) {
        last = payload;
        it.remove();
      }
    }
    if (last == null) throw new AssertionError("no message to " + callbackId);
    return last;
  }

  /** Sends a call and waits for its answer. */
  public JSONObject call(String pluginId, String methodName, JSONObject options, long timeoutMs) {
    return await(send(pluginId, methodName, options), timeoutMs);
  }

  public String listen(String pluginId, String eventName) {
    try {
      return send(pluginId, "addListener", new JSONObject().put("eventName", eventName));
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** A JSON object of key/value pairs: o("url", u, "id", 7). */
  public static JSONObject o(Object... kv) throws Exception {
    JSONObject out = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) out.put((String) kv[i], kv[i + 1]);
    return out;
  }

  /** The data of a successful answer (empty when it has none); fails on an error answer. */
  public static JSONObject data(JSONObject answer) throws Exception {
    if (!answer.getBoolean("success")) throw new AssertionError("expected success: " + answer);
    return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
  }

  /** The error message of a rejected answer; fails on a successful one. */
  public static String error(JSONObject answer) throws Exception {
    if (answer.getBoolean("success")) throw new AssertionError("expected a rejection: " + answer);
    return answer.getJSONObject("error").getString("message");
  }

  static JSONObject payloadOf(String script) {
    int open = script.indexOf("fromNative(");
    if (open < 0 || !script.endsWith(")")) return null;
    try {
      return new JSONObject(script.substring(open + "fromNative(".length(), script.length() - 1));
    } catch (Exception e) {
      return null;
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
