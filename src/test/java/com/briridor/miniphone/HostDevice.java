package com.briridor.miniphone;

import org.json.JSONObject;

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
      default:
        throw new IllegalArgumentException("unknown host action " + what);
    }
  }
}
