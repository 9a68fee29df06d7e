package com.briridor.miniphone;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts MainActivity under Robolectric, then reads one plugin call a
 * line on standard input ({"pluginId","methodName","options"}), sends it through the bridge as the
 * page does, and prints every answer and event that the bridge sends back to the page, one JSON
 * line each, until the end of input. A line {"host":...} is the device's or user's part instead
 * (see HostDevice); ${name} in a line is the newest string value of that name printed so far, as a
 * page would carry a returned path on. Not a test: surefire runs only *Test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniphoneHost {
  private static final String EOF = "\u0000eof";

  /** Standard output carries only the page's messages; Robolectric's own prints go to stderr. */
  private static final java.io.PrintStream OUT =
      new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) {
    System.setOut(System.err);
    Result result = new JUnitCore().run(MiniphoneHost.class);
    result.getFailures().forEach(f -> System.err.println(f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    String brand = System.getProperty("miniphone.brand", "");
    if (!brand.isEmpty()) {
      ShadowBuild.setBrand(brand);
      ShadowBuild.setManufacturer(brand);
    }
    if (System.getProperty("miniphone.apps", "").contains("wechat")) HostDevice.installWeChat();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    BridgeDriver driver = BridgeDriver.start(
        new android.content.Intent(android.content.Intent.ACTION_MAIN), System.getProperty("miniphone.webview", "120.0.6099.230"));
    System.err.println("[host] MainActivity started on SDK " + Build.VERSION.SDK_INT + "; reading calls from standard input");

    LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception e) {
        System.err.println("[host] input: " + e);
      }
      lines.add(EOF);
    }, "host-stdin");
    reader.setDaemon(true);
    reader.start();

    long quietMs = Long.getLong("miniphone.drainMs", 2000L);
    while (true) {
      String line = lines.poll();
      if (line == null) {
        driver.pump(20);
        print(driver.takeUnprinted());
        continue;
      }
      if (line.equals(EOF)) break;
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // ${name} stands for the value so named in the answer to the page call before this line (the
      // page awaits that call first), else the newest string value so named printed so far. A
      // line that reads what the device shows also waits for that answer, as the user looks then.
      boolean reads = java.util.Set.of("launcherBadge", "notifications").contains(new JSONObject(line).optString("host"));
      if ((line.contains("${") || reads) && lastCall != null) {
        long end = System.currentTimeMillis() + 60_000L;
        while (lastAnswer == null && System.currentTimeMillis() < end) {
          driver.pump(20);
          print(driver.takeUnprinted());
        }
        java.util.Map<String, String> values = new java.util.HashMap<>(LAST);
        if (lastAnswer != null) values.putAll(lastAnswer);
        for (java.util.Map.Entry<String, String> seen : values.entrySet()) {
          line = line.replace("${" + seen.getKey() + "}", JSONObject.quote(seen.getValue()).replaceAll("^\"|\"$", ""));
        }
      }
      JSONObject message = new JSONObject(line);
      if (message.has("host")) {
        System.err.println("[host] " + HostDevice.apply(driver, message));
      } else {
        String sent = driver.send(message);
        // A listener is never answered; only a call's answer carries values on.
        if (!message.optString("methodName").equals("addListener")) {
          lastCall = sent;
          lastAnswer = null;
        }
        System.err.println("[host] sent " + sent + ": " + message.optString("pluginId") + "." + message.optString("methodName"));
      }
      driver.pump(20);
      print(driver.takeUnprinted());
    }
    long lastOutput = System.currentTimeMillis();
    while (System.currentTimeMillis() - lastOutput < quietMs) {
      driver.pump(50);
      if (print(driver.takeUnprinted()) > 0) lastOutput = System.currentTimeMillis();
    }
  }

  private static final java.util.Map<String, String> LAST = new java.util.HashMap<>();
  /** The last page call sent (not a listener) and the string values of its answer, once it came. */
  private static String lastCall;
  private static java.util.Map<String, String> lastAnswer;

  private static int print(java.util.List<JSONObject> payloads) {
    for (JSONObject payload : payloads) {
      OUT.println(payload);
      java.util.Map<String, String> values = new java.util.HashMap<>();
      JSONObject data = payload.optJSONObject("data");
      for (java.util.Iterator<String> keys = data == null ? java.util.Collections.emptyIterator() : data.keys(); keys.hasNext(); ) {
        String key = keys.next();
        if (data.opt(key) instanceof String) values.put(key, data.optString(key));
      }
      LAST.putAll(values);
      if (lastAnswer == null && payload.optString("callbackId").equals(lastCall)) lastAnswer = values;
    }
    OUT.flush();
    return payloads.size();
  }
}
